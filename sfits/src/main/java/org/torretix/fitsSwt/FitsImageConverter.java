/*
 * Merges the three planes of an RGB cube (stored one after another, each width * height samples)
 * into one luminance plane.
 */
package org.torretix.fitsSwt;

public class FitsImageConverter {

    /**
     * Each luminance value is the weighted sum of the pixel's R, G and B samples, kept inside
     * from..to: with weights 0.25, 0.5, 0.25, samples 100, 200, 40 give 135.
     */
    public static double[] toLuminanceArray(double[] data, int width, int height, double from, double to,
            double rWeight, double gWeight, double bWeight) {
        int size = width * height;
        double[] result = new double[size];
        for (int i = 0; i < size; i++) {
            double l = rWeight * data[i] + gWeight * data[size + i] + bWeight * data[2 * size + i];
            result[i] = l < from ? from : (l > to ? to : l);
        }
        return result;
    }
}
