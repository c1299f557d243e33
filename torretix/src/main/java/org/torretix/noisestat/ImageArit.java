/*
 * Plain array arithmetic and statistics shared by the noise, dark and gain calculators: mean,
 * median, MAD, population standard deviation, sigma clipping, centre cropping, flattening and
 * element-wise subtraction of frames. Inputs are never modified.
 */
package org.torretix.noisestat;

import java.util.Arrays;

import org.torretix.noisestat.util.SigmaClippingUltraFast;

public class ImageArit {
    /**
     * Turns a median absolute deviation into a standard deviation for normally distributed values.
     */
    public static final double MAD_TO_SIGMA = 1.4826;

    public static double mean(double[] data) {
        double sum = 0;
        for (double v : data) {
            sum += v;
        }
        return sum / data.length;
    }

    /**
     * Exact median of a sorted copy; an even count averages the two middle values.
     */
    public static double median(double[] data) {
        double[] copy = data.clone();
        Arrays.sort(copy);
        int n = copy.length;
        return n % 2 == 0 ? (copy[n / 2 - 1] + copy[n / 2]) / 2.0 : copy[n / 2];
    }

    /**
     * Median of the absolute deviations from the median.
     */
    public static double mad(double[] data) {
        double med = median(data);
        double[] dev = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            dev[i] = Math.abs(data[i] - med);
        }
        return median(dev);
    }

    /**
     * Population standard deviation (divides by n).
     */
    public static double stdDev(double[] data) {
        double mean = mean(data);
        double sumSq = 0;
        for (double v : data) {
            sumSq += (v - mean) * (v - mean);
        }
        return Math.sqrt(sumSq / data.length);
    }

    /**
     * Values left after iterative k-sigma clipping around the mean, at most maxIterations passes.
     */
    public static double[] sigmaClip(double[] data, double k, int maxIterations) {
        return SigmaClippingUltraFast.sigmaClip(data, k, maxIterations);
    }

    /**
     * Standard deviation of the values that survive k-sigma clipping.
     */
    public static double robustSigma(double[] data, double k, int maxIterations) {
        return stdDev(sigmaClip(data, k, maxIterations));
    }

    /**
     * Rows [y][x] joined into one array, row after row.
     */
    public static double[] flatten(double[][] image) {
        int width = image.length == 0 ? 0 : image[0].length;
        double[] out = new double[image.length * width];
        for (int y = 0; y < image.length; y++) {
            System.arraycopy(image[y], 0, out, y * width, width);
        }
        return out;
    }

    /**
     * The central half of the image in each direction, which leaves out the edges where amplifier
     * glow and vignetting sit; a 100x80 image gives rows 20..59 and columns 25..74.
     */
    public static double[][] cropCenter(double[][] image) {
        int height = image.length;
        int width = height == 0 ? 0 : image[0].length;
        int fromY = height / 4;
        int fromX = width / 4;
        int cropHeight = Math.max(1, height / 2);
        int cropWidth = Math.max(1, width / 2);
        double[][] out = new double[cropHeight][];
        for (int y = 0; y < cropHeight; y++) {
            out[y] = Arrays.copyOfRange(image[fromY + y], fromX, fromX + cropWidth);
        }
        return out;
    }

    /**
     * a - b element by element; both arrays must have the same length.
     */
    public static double[] subtract(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Arrays differ in length: " + a.length + " and " + b.length);
        }
        double[] out = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i] - b[i];
        }
        return out;
    }

    /**
     * Population variance of a - b.
     */
    public static double varianceOfDifference(double[] a, double[] b) {
        double sd = stdDev(subtract(a, b));
        return sd * sd;
    }
}
