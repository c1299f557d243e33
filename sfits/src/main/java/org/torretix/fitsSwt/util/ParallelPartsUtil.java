/*
 * Splits the rows of an image into parts and processes them in parallel, one part per available
 * processor. Part boundaries fall on even rows, so every 2x2 Bayer cell stays within one part.
 */
package org.torretix.fitsSwt.util;

import java.util.function.BiConsumer;
import java.util.stream.IntStream;

public class ParallelPartsUtil {

    /**
     * Calls part with (fromRow, toRow), toRow exclusive, for consecutive ranges covering 0..height,
     * and returns when all have finished; an exception from a part is rethrown here.
     */
    public static void doParallelEvenRows(int height, BiConsumer<Integer, Integer> part) {
        int parts = Math.max(1, Runtime.getRuntime().availableProcessors());
        int rowsPerPart = (height + parts - 1) / parts;
        rowsPerPart += rowsPerPart % 2;
        if (rowsPerPart == 0) {
            return;
        }
        int step = rowsPerPart;
        IntStream.range(0, (height + step - 1) / step).parallel()
                .forEach(i -> part.accept(i * step, Math.min(height, (i + 1) * step)));
    }
}
