/*
 * Lists the stretch modes a user can pick, each pairing a display label with a supplier that
 * builds a new Stretch on every get call, so no stretch instance is shared between users of the
 * enum.
 */
package org.torretix.sfits.loadedFile.stretch;

import java.util.function.Supplier;

import org.torretix.stretch.AsinhStretch;
import org.torretix.stretch.LinearPercentClipStretch;
import org.torretix.stretch.LinearStretch;
import org.torretix.stretch.LogStretch;
import org.torretix.stretch.Stretch;

public enum StretchType {
    /**
     * NONE yields null rather than a Stretch, so anything calling getStretchSupplier().get() must
     * handle a null result.
     */
    NONE("None", () -> null), LINEAR("Linear", () -> new LinearStretch()),
    LINEAR_PERCENTILE_CLIP("Linear (Clipped)", () -> new LinearPercentClipStretch()),
    ASINH("Asinh", () -> new AsinhStretch()), LOG("Log", () -> new LogStretch());

    private final String name;
    
    private final Supplier<Stretch> stretchSupplier;
    
    private StretchType(String name, Supplier<Stretch> stretchSupplier) {
        this.name = name;
        this.stretchSupplier = stretchSupplier;
    }

    public String getName() {
        return name;
    }

    public Supplier<Stretch> getStretchSupplier() {
        return stretchSupplier;
    }
}
