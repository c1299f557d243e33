/*
 * Builds the callback that merges a freshly detected set into DataHolder's bad pixels according to
 * a MergeOperation and a type code. Each callback builds a new set from a copy or a filtered
 * stream and passes it to setBadPixels, so the set returned by getBadPixels is not modified.
 */
package org.torretix.sfits.badPixels;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class OperationMerger {
    /**
     * An operation other than the four handled ones, including null, throws at once; an
     * unsupported type in SUBTRACT or INTERSECTION throws only when the callback runs.
     */
    public static Consumer<Set<BadPixel>> getConsumer(MergeOperation mergeOperation, DataHolder dataHolder, char type) {
        if (mergeOperation == MergeOperation.REPLACE) {
            // Drops every existing pixel of this type, keeps the other types, then adds the
            // detected pixels.
            return detectedPixels -> {
                Set<BadPixel> badPixelsOrig = new HashSet<>(dataHolder.getBadPixels());
                badPixelsOrig.removeIf(bp -> bp.type == type);
                badPixelsOrig.addAll(detectedPixels);
                dataHolder.setBadPixels(badPixelsOrig);
            };
        } else if (mergeOperation == MergeOperation.ADD) {
            return detectedPixels -> {
                Set<BadPixel> badPixels = new HashSet<>(dataHolder.getBadPixels());
                badPixels.addAll(detectedPixels);
                dataHolder.setBadPixels(badPixels);
            };
        } else if (mergeOperation == MergeOperation.SUBTRACT) {
            return detectedPixels -> {
                // Only 'C' and 'H' pixels are carried over, so entries of any other type are
                // missing from the rebuilt set. Removal goes by BadPixel equality, so a detected
                // pixel removes an existing one only if the two compare equal.
                Set<BadPixel> bpC = dataHolder.getBadPixels().stream().filter(bp -> bp.type == 'C').collect(Collectors.toSet());
                Set<BadPixel> bpH = dataHolder.getBadPixels().stream().filter(bp -> bp.type == 'H').collect(Collectors.toSet());
                if (type == 'C') {
                    bpC.removeAll(detectedPixels);
                } else if (type == 'H') {
                    bpH.removeAll(detectedPixels);
                } else {
                    throw new RuntimeException("Unsupported type " + type);
                }
                Set<BadPixel> badPixels = new HashSet<>();
                badPixels.addAll(bpC);
                badPixels.addAll(bpH);
                dataHolder.setBadPixels(badPixels);
            };
        } else if (mergeOperation == MergeOperation.INTERSECTION) {
            return detectedPixels -> {
                Set<BadPixel> bpC = dataHolder.getBadPixels().stream().filter(bp -> bp.type == 'C').collect(Collectors.toSet());
                Set<BadPixel> bpH = dataHolder.getBadPixels().stream().filter(bp -> bp.type == 'H').collect(Collectors.toSet());
                if (type == 'C') {
                    // Keeps only the existing pixels of this type that were also detected:
                    // existing hot {a, b} with detected {b, c} leaves hot {b}, and cold is
                    // untouched.
                    bpC.removeIf(bp -> !detectedPixels.contains(bp));
                } else if (type == 'H') {
                    bpH.removeIf(bp -> !detectedPixels.contains(bp));
                } else {
                    throw new RuntimeException("Unsupported type " + type);
                }
                Set<BadPixel> badPixels = new HashSet<>();
                badPixels.addAll(bpC);
                badPixels.addAll(bpH);
                dataHolder.setBadPixels(badPixels);
            };
        }
        throw new RuntimeException("Unsupported " + mergeOperation);
    }
}
