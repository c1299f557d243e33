/*
 * Program-wide constants.
 */
package org.torretix.sfits;

import org.torretix.fitsSwt.LuminanceWeights;

public class Constants {

    /**
     * Rec. 709 weights for linear RGB, used alike for the displayed luminance and its statistics.
     */
    public static final LuminanceWeights LUMINANCE_WEIGHTS = new LuminanceWeights(0.2126, 0.7152, 0.0722);
}
