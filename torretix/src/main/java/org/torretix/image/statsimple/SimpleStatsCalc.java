/*
 * Computes count, mean, min, max, an exact median, population standard deviation and mean absolute
 * deviation from the median for a pixel array. MAD-based robust sigma and biweight midvariance are
 * added on request. It follows the histogram-based calculator step for step, except that both
 * medians come from sorting copies, so the results are exact but need extra arrays and O(n log n)
 * sorts. The percentile and histogram fields of StatsData stay null.
 */
package org.torretix.image.statsimple;

import java.util.Arrays;

import org.torretix.noisestat.ImageArit;

/**
 * Utility class for calculating basic and robust statistical measures for pixel data.
 */
public class SimpleStatsCalc {

  /**
   * Calculates a set of basic and optional robust statistics for the given pixel array.
   *
   * @param pixels the array of pixel values
   * @param calcMad whether to calculate the Median Absolute Deviation (MAD) and robust sigma
   * @param calcBwmv whether to calculate the Biweight Midvariance (BW MV)
   * @return a StatsData object containing the computed statistics
   */
  public static StatsData calcStats(double []pixels, boolean calcMad, boolean calcBwmv) {
    // Null or empty input returns this object with every field still null.
    StatsData result = new StatsData();
    if (pixels == null || pixels.length == 0) {
      return result;
    }
    
    // Calculate count, sum, and min/max for mean and range
    int count = pixels.length;
    double sum = 0;
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (double v : pixels) {
      sum += v;
      if (v < min) {
        min = v;
      }
      if (v > max) {
        max = v;
      }
    }
    double mean = sum / count;
    
    // Calculate the median by sorting a copy of the data
    double[] sorted = pixels.clone();
    // Sorting a clone keeps the caller's array unchanged for the deviation loops below.
    Arrays.parallelSort(sorted);
    double median;
    // Handle even/odd count for median calculation
    if (count % 2 == 0) {
      // An even count averages the two middle values; e.g. {1,2,3,10} gives (2+3)/2 = 2.5.
      median = (sorted[count / 2 - 1] + sorted[count / 2]) / 2.0;
    } else {
      median = sorted[count / 2];
    }
    
    // Compute sum of squared deviations from mean and absolute deviations from median
    double sumSq = 0;
    double sumAbsDev = 0;
    for (double v : pixels) {
      double diff = v - mean;
      sumAbsDev += Math.abs(v - median);
      sumSq += diff * diff;
    }
    
    // Standard deviation and average absolute deviation from median
    double std = Math.sqrt(sumSq / count);
    // Both spreads divide by count; for {1,2,3,10} with median 2.5, the deviations 1.5, 0.5, 0.5
    // and 7.5 give avgDev 2.5.
    double avgDev = sumAbsDev / count;
    
    // Store basic statistics
    result.count = count;
    result.mean = mean;
    result.median = median;
    result.avgDev = avgDev;
    result.std = std;
    result.min = min;
    result.max = max;
    
    // If MAD or BW MV is requested
    if (calcMad || calcBwmv) {
      // Calculate absolute deviation from median for each value
      double[] absDevMedian = new double[count];
      for (int i = 0; i < count; i++) {
        // For {1,2,3,10} the sorted deviations 0.5, 0.5, 1.5, 7.5 give MAD (0.5+1.5)/2 = 1.0 and
        // robustSigma 1.4826, the factor that makes MAD match sigma for normally distributed data.
        absDevMedian[i] = Math.abs(pixels[i] - median);
      }
      // Sort absolute deviations to compute their median (MAD)
      Arrays.parallelSort(absDevMedian);
      double mad;
      if (count % 2 == 0) {
        mad = (absDevMedian[count / 2 - 1] + absDevMedian[count / 2]) / 2.0;
      } else {
        mad = absDevMedian[count / 2];
      }
      // Robust standard deviation estimate from MAD
      double robustSigma = mad * ImageArit.MAD_TO_SIGMA;
      
      result.mad = mad;
      result.robustSigma = robustSigma;
      
      // Calculate BWMV (Biweight Midvariance) if requested
      if (calcBwmv) {
        double c = 9.0; // Tuning constant for biweight midvariance
        double[] u = new double[count];
        double sum_den = 0, sum_wsq_d2 = 0;
        
        // Calculate normalized deviations
        for (int i = 0; i < count; i++) {
          // With that MAD of 1.0 and c 9, pixel 10 gets u = 7.5/9 ≈ 0.83, still inside the |u| < 1
          // cutoff. A pixel at the median gets u = 0 even when MAD is 0.
          u[i] = pixels[i] == median ? 0 : (pixels[i] - median) / (c * mad);
        }
        
        // Calculate weighted sums
        for (int i = 0; i < count; i++) {
          double ui = u[i];
          // The weight (1−u²)² falls from 1 at the median to 0 at |u| = 1 and stays 0 beyond, so
          // far outliers add nothing to any sum.
          double w = Math.abs(ui) < 1 ? Math.pow(1 - ui * ui, 2) : 0.0;
          sum_den += Math.abs(ui) < 1 ? (1 - ui * ui) * (1 - 5 * ui * ui) : 0.0;
          sum_wsq_d2 += w * w * (pixels[i] - median) * (pixels[i] - median);
        }
        
        // Calculate BWMV
        double bwmv = count * sum_wsq_d2 / (sum_den * sum_den);
        // The ratio count * Σw²d² / (Σ(1−u²)(1−5u²))², both sums over |u| < 1, is the midvariance,
        // and only its square root is kept.
        double sqrtBWMV = Math.sqrt(bwmv);
        
        result.sqrtBWMV = sqrtBWMV;
        result.bwmvConstant = c;
      }
    }
    
    return result;
  }

}
