/*
 * Computes the same summary statistics as the sort-based calculator, but takes the median and the
 * 0.5 and 99.5 percentiles from a histogram built over the caller's value range, so no sorted copy
 * of the pixels is made. Mean, min and max come from one pass, and std and average deviation come
 * from a second pass that needs the histogram median. The optional MAD and biweight midvariance
 * reuse that median. The histogram result is also stored in the returned StatsData so callers can
 * draw or inspect it.
 */
package org.torretix.image.statsimple;

import cz.cytefen.fits.image.ValuesRange;

import org.torretix.noisestat.ImageArit;

public class HistBasedStatsCalc {

  /**
   * valuesRange fixes the histogram bounds and bin count (256 for BYTE, otherwise 65536), and
   * maxAdu, when given, picks which bins are reported as last and penultimate. Null or empty input
   * returns a StatsData whose fields are all null.
   */
  public static StatsData calcStats(double []pixels, boolean calcMad, boolean calcBwmv, ValuesRange valuesRange,
      Integer maxAdu) {
    StatsData result = new StatsData();
    if (pixels == null || pixels.length == 0) {
      return result;
    }
    
    int count = pixels.length;
    double sum = 0;
    // Start sentinels so the first value replaces both; max starts at -MAX_VALUE because
    // Double.MIN_VALUE is the smallest positive double, not the most negative.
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
    
    // This median is interpolated inside a bin, so it approximates the exact sorted median to
    // within about one bin width.
    MedianByHistCalc.HistBasedCalcResult histBasedCalcResult = MedianByHistCalc.calcMedianPerc05Perc995(pixels, valuesRange, maxAdu);
    double median = histBasedCalcResult.median();
    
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
    // Both spreads divide by count, not count-1; e.g. pixels {1,3} give mean 2 and std 1.
    double avgDev = sumAbsDev / count;
    
    // Store basic statistics
    result.count = count;
    result.mean = mean;
    result.median = median;
    result.avgDev = avgDev;
    result.std = std;
    result.min = min;
    result.max = max;
    result.perc0005 = histBasedCalcResult.perc0005();
    result.perc0995 = histBasedCalcResult.perc0995();
    result.histBasedCalcResult = histBasedCalcResult;
    
    // If MAD or BW MV is requested
    if (calcMad || calcBwmv) {
      // Calculate absolute deviation from median for each value
      double[] absDevMedian = new double[count];
      // The deviations' own min and max bound the MAD histogram, so its 65536 bins span just the
      // spread of the deviations instead of the image range.
      double minForMad = Double.MAX_VALUE;
      double maxForMad = -Double.MAX_VALUE;
      for (int i = 0; i < count; i++) {
        double v = Math.abs(pixels[i] - median);
        absDevMedian[i] = v;
        if (v < minForMad) {
          minForMad = v;
        }
        if (v > maxForMad) {
          maxForMad = v;
        }
      }
      double mad = MedianByHistCalc.calcMedian(absDevMedian, minForMad, maxForMad);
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
          // Deviations are scaled by c times MAD, so a pixel more than 9 MADs from the median gets
          // |u| >= 1 and weight 0 below; a pixel at the median gets u = 0 even when MAD is 0.
          u[i] = pixels[i] == median ? 0 : (pixels[i] - median) / (c * mad);
        }
        
        // Calculate weighted sums
        for (int i = 0; i < count; i++) {
          double ui = u[i];
          double w = Math.abs(ui) < 1 ? Math.pow(1 - ui * ui, 2) : 0.0;
          sum_den += Math.abs(ui) < 1 ? (1 - ui * ui) * (1 - 5 * ui * ui) : 0.0;
          sum_wsq_d2 += w * w * (pixels[i] - median) * (pixels[i] - median);
        }
        
        // Calculate BWMV
        double bwmv = count * sum_wsq_d2 / (sum_den * sum_den);
        // bwmv is count * Σw²d² / (Σ(1−u²)(1−5u²))², both sums over |u| < 1, where d is the
        // deviation from the median, and only its square root is stored.
        double sqrtBWMV = Math.sqrt(bwmv);
        
        result.sqrtBWMV = sqrtBWMV;
        result.bwmvConstant = c;
      }
    }
    
    return result;
  }
}
