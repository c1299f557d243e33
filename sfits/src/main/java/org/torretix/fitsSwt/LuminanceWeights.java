/*
 * Weights of the red, green and blue channels in a luminance value, L = r * R + g * G + b * B.
 */
package org.torretix.fitsSwt;

public class LuminanceWeights {

    private final double rWeight;
    private final double gWeight;
    private final double bWeight;

    public LuminanceWeights(double rWeight, double gWeight, double bWeight) {
        this.rWeight = rWeight;
        this.gWeight = gWeight;
        this.bWeight = bWeight;
    }

    public double getRWeight() {
        return rWeight;
    }

    public double getGWeight() {
        return gWeight;
    }

    public double getBWeight() {
        return bWeight;
    }
}
