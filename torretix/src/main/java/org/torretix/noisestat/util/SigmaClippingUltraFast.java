/*
 * Applies the same sigma-clipping filter and timing entry point as the companion class, but sums
 * the mean and squared deviations inline rather than in helper methods. After each pass that drops
 * values, the loop checks the thread's interrupt flag, so a long run can be stopped with an
 * IllegalStateException. The result is again a trimmed copy holding only the surviving values.
 */
package org.torretix.noisestat.util;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;

import java.io.File;
import java.io.IOException;

public class SigmaClippingUltraFast {

    public static double[] sigmaClip(double[] input, double sigmaThreshold, int maxIterations) {
        // The clone leaves input untouched; only the first n slots of data stay live after each
        // pass.
        double[] data = input.clone();
        int n = data.length;

        for (int iter = 0; iter < maxIterations; iter++) {
            // Compute mean
            double sum = 0;
            for (int i = 0; i < n; i++) sum += data[i];
            double mean = sum / n;

            // Compute std dev in one pass
            double varSum = 0;
            int w = 0;
            // Here w always equals i, so each value is written back to its own slot and the loop
            // only gathers squared deviations.
            for (int i = 0; i < n; i++) {
                double v = data[i];
                double d = v - mean;
                varSum += d * d;
                data[w++] = v; // keep for filtering later
            }
            // Population deviation divided by n. When it is zero, both bounds equal the mean and
            // only values equal to it survive, so an all-equal sample is kept whole.
            double sigma = Math.sqrt(varSum / n);

            // Thresholds
            double lower = mean - sigmaThreshold * sigma;
            double upper = mean + sigmaThreshold * sigma;

            // Filter in place
            w = 0;
            for (int i = 0; i < n; i++) {
                double v = data[i];
                if (v >= lower && v <= upper) {
                    data[w++] = v;
                }
            }

            // Reached on the first pass for empty input, which gives an empty result, and whenever
            // every live value lies within the bounds.
            if (w == n) break; // converged
            n = w;
            // Checked only after a pass that removed values; isInterrupted reads the flag without
            // clearing it.
            if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Interrupted");
        }

        // Copy result to trimmed array
        double[] out = new double[n];
        System.arraycopy(data, 0, out, 0, n);
        return out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: SigmaClippingUltraFast <file.fits>");
            System.exit(1);
        }
        
        ImageRawData imageRawData = FitsImageData.getImageRawData(new File(args[0]).getAbsolutePath());
        double[] values = imageRawData.data;

        long t1 = System.currentTimeMillis();
        // Uses a fixed threshold of 3 deviations and at most 10 passes. The percent printed below
        // is the share of pixels kept.
        double[] cleaned = sigmaClip(values, 3.0, 10);
        long t2 = System.currentTimeMillis();

        System.out.println("Duration: " + (t2 - t1));
        System.out.println("Origin data size: " + values.length);
        System.out.println("\nAfter clipping size:" + cleaned.length);
        System.out.println("\nPercent:" + (100.0 * cleaned.length / values.length));
    }
}
