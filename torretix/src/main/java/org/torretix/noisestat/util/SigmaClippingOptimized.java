/*
 * Removes outliers from a sample by repeated sigma clipping, and times this on the pixel values of
 * a FITS image. Each pass takes the mean and population deviation of the values still kept. It
 * then moves the values within the bounds to the front of a private copy and shrinks the live
 * count. This repeats until a pass drops nothing or the pass limit is reached.
 */
package org.torretix.noisestat.util;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;

import java.io.File;
import java.io.IOException;

public class SigmaClippingOptimized {

    public static double[] sigmaClip(double[] data, double sigmaThreshold, int maxIterations) {
        // Works on a copy so the caller's array is never reordered; after each pass only the first
        // n slots of buf are live.
        double[] buf = new double[data.length];
        System.arraycopy(data, 0, buf, 0, data.length);
        int n = buf.length;

        for (int iter = 0; iter < maxIterations; iter++) {
            // compute mean and stddev
            double mean = mean(buf, n);
            double std = stddev(buf, n, mean);

            // For example, with threshold 1 on {1, 2, 3, 100}: mean 26.5, deviation about 42.44,
            // bounds about -15.94 to 68.94, so 100 is dropped and 1, 2, 3 remain.
            double lower = mean - sigmaThreshold * std;
            double upper = mean + sigmaThreshold * std;

            // filter in-place
            int w = 0;
            for (int i = 0; i < n; i++) {
                double v = buf[i];
                // Bounds are inclusive; a NaN value makes the mean and bounds NaN, so every
                // comparison fails and that pass keeps nothing.
                if (v >= lower && v <= upper) {
                    buf[w++] = v;
                }
            }

            // Empty input also stops here on the first pass and yields an empty result.
            if (w == n) break; // no more outliers
            n = w;
        }

        double[] result = new double[n];
        System.arraycopy(buf, 0, result, 0, n);
        return result;
    }

    private static double mean(double[] data, int n) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += data[i];
        }
        // Averages only the live prefix, since slots past n hold leftovers from earlier passes.
        return sum / n;
    }

    private static double stddev(double[] data, int n, double mean) {
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double d = data[i] - mean;
            sum += d * d;
        }
        // Divides by n, not n - 1, giving the population deviation.
        return Math.sqrt(sum / n);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: SigmaClippingOptimized <file.fits>");
            System.exit(1);
        }
        
        ImageRawData imageRawData = FitsImageData.getImageRawData(new File(args[0]).getAbsolutePath());
        double[] values = imageRawData.data;

        // Wall-clock milliseconds around the clipping alone, excluding the file read.
        long t1 = System.currentTimeMillis();
        double[] cleaned = sigmaClip(values, 3.0, 10);
        long t2 = System.currentTimeMillis();

        System.out.println("Duration: " + (t2 - t1));
        System.out.println("Origin data size: " + values.length);
        System.out.println("\nAfter clipping size:" + cleaned.length);
        System.out.println("\nPercent:" + (100.0 * cleaned.length / values.length));
    }
}
