/*
 * Estimates medians and tail percentiles of double arrays from a fixed-bin histogram rather than a
 * sort. computeForGivenRange bins finite values between a given min and max into a HistRes,
 * clamping out-of-range values into the end bins. medianFromHistogram and the two percentile
 * scanners then walk that HistRes cumulatively. calcMedianPerc05Perc995 ties these together for an
 * image: it picks the bin count from the value type and derives the median, the 0.5/99.5
 * percentiles, edge-bin counts and a 256-column histogram scaled to height 100. medianBySort gives
 * an exact median by sorting a copy.
 */
package org.torretix.image.statsimple;

import cz.cytefen.fits.image.ValuesRange;

import java.util.Arrays;

/**
 * Utility class for computing the median of a double[] using a histogram.
 *
 * - Uses a histogram with a fixed number of bins (64 K buckets).
 * - Finds the Kth element by scanning the histogram buckets.
 */
public class MedianByHistCalc {

  /**
   * 65536 is 256 times 256, so it divides evenly into the 256 display columns as
   * downsampleAndScaleHistogram requires.
   */
  private static final int NUMBER_OF_BINS = 65536;

  /**
   * Computes the median of the given data using a histogram of 65 536 bins.
   *
   * @param data input values
   * @return median value
   */
  public static double calcMedian(double[] data) {
    // The range comes from the data's own min and max, so no finite value is clamped.
    HistRes histRes = computeHistogram(data, NUMBER_OF_BINS);
    return medianFromHistogram(histRes);
  }

  public static double calcMedian(double[] data, double min, double max) {
    // Caller-supplied bounds skip the extra min/max scan; values outside them are clamped into the
    // first or last bin.
    HistRes histRes = computeForGivenRange(data, NUMBER_OF_BINS, min, max);
    return medianFromHistogram(histRes);
  }

  public static HistBasedCalcResult calcMedianPerc05Perc995(double[] data, ValuesRange valuesRange, Integer maxAdu) {
    // BYTE data uses 256 bins, which also lets the display histogram be a plain rescale instead of
    // a downsample.
    int effectiveNumberOfBins = (valuesRange.getType() == ValuesRange.Type.BYTE) ? 256 : NUMBER_OF_BINS;
    HistRes histRes = computeForGivenRange(data, effectiveNumberOfBins, valuesRange.getFrom(), valuesRange.getTo());
    double median = medianFromHistogram(histRes);
    double perc0005 = percentileLowFromHistogram(histRes, 0.005);
    double perc0995 = percentileHighFromHistogram(histRes, 0.995);
    
    // Calculate indices for retrieving counts in the last and penultimate bins
    int penultimateIndex = histRes.counts.length - 2;
    int lastIndex = histRes.counts.length - 1;

    // maxAdu replaces the last-bin index, so the reported counts are those of bins maxAdu-1 and
    // maxAdu; e.g. maxAdu 4095 reads counts[4094] and counts[4095].
    if (maxAdu != null) {
      // IF maxAdu is provided, use it instead of the default indices
      penultimateIndex = maxAdu - 1;
      lastIndex = maxAdu;
    }
    // Both branches yield 256 values; the 65536-bin histogram is first summed in groups of 256
    // bins before scaling.
    int[] histogramScaled255 = effectiveNumberOfBins == 256 ? toScaledHistogram(histRes.counts, 100) : downsampleAndScaleHistogram(
        histRes.counts, 256, 100);
    // The binWidth argument is (to − from) divided by the bin count; e.g. a range of 0 to 65536
    // over 65536 bins gives width 1.
    return new HistBasedCalcResult(median, perc0005, perc0995, histRes.counts[0], 
        histRes.counts[1], penultimateIndex, lastIndex, histRes.counts[penultimateIndex], histRes.counts[lastIndex],
        effectiveNumberOfBins, (valuesRange.getTo() - valuesRange.getFrom()) / histRes.counts.length,
        valuesRange.getFrom(), valuesRange.getTo(), valuesRange.getType() == ValuesRange.Type.BYTE || valuesRange.getType() == ValuesRange.Type.SHORT,
        histogramScaled255);
  }

  public static record HistBasedCalcResult(double median, double perc0005, double perc0995, double bin0, double bin1, int penultimateIndex,
      int lastIndex, double binPenultimate, double binLast, int numberOfBins, double binWidth,
      double rangeFrom, double rangeTo, boolean integerBinWidth, int[] histogramScaled255) {
  }

  // Method to compute the median from the histogram
  public static double medianFromHistogram(HistRes h) {
    if (h == null) {
      throw new IllegalArgumentException("histogram is null");
    }
    // Returns NaN when no finite value was counted, e.g. an all-NaN array.
    if (h.totalCount == 0) {
      return Double.NaN;
    }

    // For total 5 both ranks are 2 and the middle value is returned; for total 4 the ranks are 1
    // and 2 and their values are averaged.
    int total = h.totalCount;
    // Calculate the rank positions for the median
    int mid1 = (total - 1) / 2; // lower-middle rank
    int mid2 = total / 2; // upper-middle rank

    // Find the values at the calculated positions
    double v1 = valueAtRank(h, mid1);
    double v2 = valueAtRank(h, mid2);

    // Return the average of both values (works for odd/even counts)
    return 0.5 * (v1 + v2);
  }

  // Helper method to find the value at a given rank
  private static double valueAtRank(HistRes h, int rankZeroBased) {
    // Values inside a bin are taken as evenly spread, with rank k of c counts at fraction
    // (k+0.5)/c of the bin. E.g. with min 0, max 256 and 256 bins, a bin 10 holding 4 values gives
    // rank index 1 the value 10 + 1.5/4 = 10.375.
    int[] counts = h.counts;
    int cum = 0; // cumulative count
    int bins = counts.length;

    // Iterate through histogram bins to find the bin containing the desired rank
    for (int i = 0; i < bins; i++) {
      int c = counts[i];
      if (c == 0) {
        continue;
      } // skip empty bins

      // If the cumulative count exceeds the target rank, we've found the correct bin
      if (cum + c > rankZeroBased) {
        int indexInBin = rankZeroBased - cum; // position within the bin
        double binWidth = (h.max - h.min) / bins;
        // Calculate the fraction within the bin where the value falls
        double frac = (indexInBin + 0.5) / c; // use center of slot
        return h.min + (i + frac) * binWidth;
      }
      cum += c;
    }

    // If the target rank is beyond all bins, return the maximum value
    return h.max;
  }

  // Compute the percentile value from the histogram
  public static double percentileLowFromHistogram(HistRes histRes, double percentile) {
    int[] hist = histRes.counts;
    int totalCount = histRes.totalCount;
    double min = histRes.min;
    double max = histRes.max;

    // Calculate the target cumulative count for the percentile
    int target = (int) Math.ceil(percentile * totalCount);
    
    // The target is rounded up so at least the requested share lies in or below the returned bin;
    // e.g. a product of 49.2 becomes 50. With no counted values the target is 0 and the first bin
    // is returned.
    int cumulative = 0;
    for (int i = 0; i < hist.length; i++) {
      cumulative += hist[i];
      if (cumulative >= target) {
        return binToValue(i, hist.length, min, max);
      }
    }
    return max; // fallback (shouldn't happen if histo is consistent)
  }
  
  // Compute the percentile value from the histogram
 public static double percentileHighFromHistogram(HistRes histRes, double percentile) {
   int[] hist = histRes.counts;
   int totalCount = histRes.totalCount;
   double min = histRes.min;
   double max = histRes.max;

   // Calculate the target cumulative count for the percentile
   int target = (int) Math.ceil((1 - percentile) * totalCount);

   // Scans from the top bin down, so the target is the share above the percentile; 0.995 leaves
   // 0.5% of the total, rounded up.
   int cumulative = 0;
   for (int i = hist.length - 1; i >= 0; i--) {
     cumulative += hist[i];
     if (cumulative >= target) {
       return binToValue(i, hist.length, min, max);
     }
   }
   return min; // fallback (shouldn't happen if histo is consistent)
 }

  /**
   * Maps indices linearly so bin 0 gives min and bin bins-1 gives max. This differs from the
   * bin-width mapping in valueAtRank; e.g. 256 bins over 0..255 turn bin 128 into 128.
   */
  private static double binToValue(int bin, int bins, double min, double max) {
    return min + bin / (bins - 1.0) * (max - min);
  }

  // Compute histogram for the given data using the min and max values for binning
  public static HistRes computeHistogram(double[] data, int bins) {
    // NaN values fail both comparisons and do not affect the range.
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for (double v : data) {
      if (v < min) {
        min = v;
      }
      if (v > max) {
        max = v;
      }
    }

    return computeForGivenRange(data, bins, min, max);
  }

  public static HistRes computeForGivenRange(double[] data, int bins, double min, double max) {
    if (data == null || data.length == 0) {
      throw new IllegalArgumentException("Data array is empty.");
    }
    if (bins < 1) {
      throw new IllegalArgumentException("Number of bins must be positive.");
    }

    int[] counts = new int[bins];
    // Bins per unit value, so each value maps with one multiply; e.g. 256 bins over 0..512 give
    // 0.5, putting value 300 in bin 150.
    double rangeInv = bins / (max - min);
    int totalCount = 0;

    // Build histogram
    for (double v : data) {
      if (!Double.isFinite(v)) {
        continue; // skip NaN/Inf
      }
      // The cast truncates, so a value equal to max yields idx == bins and is clamped into the
      // last bin, just as values below min are clamped into bin 0.
      int idx = (int) ((v - min) * rangeInv);
      if (idx < 0) {
        idx = 0;
      } else if (idx >= bins) {
        idx = bins - 1;
      }
      counts[idx]++;
      // totalCount counts only finite values, so it can be less than data.length, and every rank
      // and percentile target is based on it.
      totalCount++;
    }

    return new HistRes(counts, totalCount, min, max);
  }

  // Class to hold histogram result data
  public static class HistRes {
    /**
     * min and max are the binning bounds, not necessarily the data extremes; the readers above
     * derive bin width from them and counts.length.
     */
    public int[] counts;
    public int totalCount;
    public double min, max;

    public HistRes(int[] counts, int totalCount, double min, double max) {
      this.counts = counts;
      this.totalCount = totalCount;
      this.min = min;
      this.max = max;
    }
  }
  
  // Compute median via sorted array
  public static double medianBySort(double[] pixels) {
    int count = pixels.length;
    // Sorts a copy, so the caller's array keeps its order.
    double[] sorted = pixels.clone();
    Arrays.parallelSort(sorted);
    double median;
    if (count % 2 == 0) {
      median = (sorted[count / 2 - 1] + sorted[count / 2]) / 2.0;
    } else {
      median = sorted[count / 2];
    }
    return median;
  }
  
  public static int[] downsampleAndScaleHistogram(int[] counts, int targetBins, int height) {
    if (counts == null || counts.length % targetBins != 0) {
      throw new IllegalArgumentException("Input size must be divisible by targetBins");
    }
    // factor is how many source bins feed each target bin; 65536 to 256 gives 256.
    int factor = counts.length / targetBins;
    int[] result = new int[targetBins];

    // Step 1: Downsample (sum groups)
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < targetBins; i++) {
      int sum = 0;
      int start = i * factor;
      int end = start + factor;
      for (int j = start; j < end; j++) {
        sum += counts[j];
      }
      result[i] = sum;
      if (sum > max) {
        max = sum;
      }
    }

    // Step 2: Scale to fit [0, height]
    double mult = height / (double) max;
    for (int i = 0; i < targetBins; i++) {
      result[i] = (int) Math.round(result[i] * mult);
    }
    return result;
  }

  /**
   * Scale histogram to [0, height] range.
   *
   * @param counts histogram bins
   * @param height maximum value of the scaled histogram
   * @return scaled histogram with the same number of bins, values in [0, height]
   */
  public static int[] toScaledHistogram(int[] counts, double height) {
    int[] countsScaled = new int[counts.length];
    // Uses the same proportional scaling as the downsampling path, but keeps every bin.
    int max = maxValue(counts);
    double mult = height / max;
    for (int i = 0; i < counts.length; i++) {
      countsScaled[i] = (int) Math.round(counts[i] * mult);
    }
    return countsScaled;
  }

  private static int maxValue(int[] counts) {
    int max = Integer.MIN_VALUE;
    for (int value : counts) {
      if (value > max) {
        max = value;
      }
    }
    return max;
  }

}
