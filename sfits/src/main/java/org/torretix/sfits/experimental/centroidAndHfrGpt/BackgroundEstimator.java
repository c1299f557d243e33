/*
 * Estimates the background level and noise of a pixel array as its median and a robust sigma, and
 * returns both as detector statistics.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import org.torretix.image.statsimple.MedianByHistCalc;
import org.torretix.noisestat.ImageArit;

public class BackgroundEstimator {

	
    public static StarDetector.Stats estimate(double[] arr) {
        int count=arr.length;
        
        MedianByHistCalc.HistRes hist = MedianByHistCalc.computeHistogram(arr, 65536);
        double med = MedianByHistCalc.medianFromHistogram(hist);

        double[] absDev = new double[count];
        for (int i = 0; i < count; i++)
            absDev[i] = Math.abs(arr[i] - med);

        MedianByHistCalc.HistRes devHist = MedianByHistCalc.computeHistogram(absDev, 65536);
        double mad = MedianByHistCalc.medianFromHistogram(devHist);
        // For Gaussian noise, 1.4826 times the median absolute deviation equals the standard
        // deviation, so a MAD of 10 gives a sigma of 14.826.
        double sigma = ImageArit.MAD_TO_SIGMA * mad;

        return new StarDetector.Stats(med, sigma);
    }

}
