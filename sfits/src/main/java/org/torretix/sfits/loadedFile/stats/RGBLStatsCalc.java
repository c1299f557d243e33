/*
 * Computes histogram-based statistics for an image described by DataForStats. A single layer
 * always gets luminance stats. If a known Bayer mask is also set, it gets R, G and B stats of the
 * split channels, computed concurrently. Three layers get only R, G and B stats, one layer after
 * another. The helper methods rescale histogram heights, merge bins and pick bin counts per value
 * type.
 */
package org.torretix.sfits.loadedFile.stats;

import cz.cytefen.fits.image.ValuesRange;
import cz.cytefen.fits.util.ArrayImageUtil;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import org.torretix.image.statsimple.HistBasedStatsCalc;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.loadedFile.BayerSplit;

public class RGBLStatsCalc {
	/**
	 * The result's parts depend on the branch: L only, L plus RGB, or RGB only; any part not
	 * filled comes back as an empty Optional.
	 */
	public static RGBLStatsData getRGBLStatsData(DataForStats dataForStats) {
		ValuesRange valuesRange = dataForStats.getValuesRange();
		if (dataForStats.getLayersCount() == 1) {
			// Computed before the mask check, so in every single-layer case the stats of the whole
			// mosaic become the L part.
			StatsData lStats = HistBasedStatsCalc.calcStats(dataForStats.getData(), true, false, valuesRange, dataForStats.getMaxAdu());
			if (dataForStats.getBayerMask() != null) {
				double[][] split = null;
				if ("RGGB".equals(dataForStats.getBayerMask())) {
					split = BayerSplit.splitRGGB(dataForStats.getData(), dataForStats.getWidth(), dataForStats.getHeight(), dataForStats.getXParity(), dataForStats.getYParity());
				} else if ("BGGR".equals(dataForStats.getBayerMask())) {
					split = BayerSplit.splitBGGR(dataForStats.getData(), dataForStats.getWidth(), dataForStats.getHeight(), dataForStats.getXParity(), dataForStats.getYParity());
				} else if ("GRBG".equals(dataForStats.getBayerMask())) {
					split = BayerSplit.splitGRBG(dataForStats.getData(), dataForStats.getWidth(), dataForStats.getHeight(), dataForStats.getXParity(), dataForStats.getYParity());
				} else if ("GBRG".equals(dataForStats.getBayerMask())) {
					split = BayerSplit.splitGBRG(dataForStats.getData(), dataForStats.getWidth(), dataForStats.getHeight(), dataForStats.getXParity(), dataForStats.getYParity());
				} else {
					// An unrecognised mask, including a lowercase one, still returns the mosaic
					// stats labelled CFA, but no RGB parts.
					return new RGBLStatsData(lStats, LStatsType.CFA);
				}
				// compute statistics of the R, G and B channels in parallel
				ForkJoinPool pool = ForkJoinPool.commonPool();
				// Effectively final copy so that the lambdas can capture it.
				double[][] finalSplit = split;
				ForkJoinTask<StatsData> rTask = pool.submit(() -> HistBasedStatsCalc.calcStats(finalSplit[0], true, false, valuesRange, dataForStats.getMaxAdu()));
				ForkJoinTask<StatsData> gTask = pool.submit(() -> HistBasedStatsCalc.calcStats(finalSplit[1], true, false, valuesRange, dataForStats.getMaxAdu()));
				ForkJoinTask<StatsData> bTask = pool.submit(() -> HistBasedStatsCalc.calcStats(finalSplit[2], true, false, valuesRange, dataForStats.getMaxAdu()));
				// join blocks until each task finishes and rethrows any runtime exception from
				// calcStats.
				StatsData rStats = rTask.join();
				StatsData gStats = gTask.join();
				StatsData bStats = bTask.join();
				return new RGBLStatsData(lStats, LStatsType.CFA, rStats, gStats, bStats, RGBStatsType.DEBAYERED, dataForStats.isCfaDebayerToRGBData());
			} else {
				return new RGBLStatsData(lStats, dataForStats.getStatsDataType() == StatsDataType.LUMINANCE ? LStatsType.RGB_LAYERS_TO_LUMINANCE : LStatsType.GREYSCALE);
			}
		} else if (dataForStats.getLayersCount() == 3) {
			double[] data = dataForStats.getData();
			
			// Each layer is copied out and measured in turn, with no threads, unlike the CFA
			// branch.
			double[] rData = ArrayImageUtil.to1D(data, dataForStats.getWidth(), dataForStats.getHeight(), 0);
			StatsData rStats = HistBasedStatsCalc.calcStats(rData, true, false, valuesRange, dataForStats.getMaxAdu());
			
			double[] gData = ArrayImageUtil.to1D(data, dataForStats.getWidth(), dataForStats.getHeight(), 1);
			StatsData gStats = HistBasedStatsCalc.calcStats(gData, true, false, valuesRange, dataForStats.getMaxAdu());

			double[] bData = ArrayImageUtil.to1D(data, dataForStats.getWidth(), dataForStats.getHeight(), 2);
			StatsData bStats = HistBasedStatsCalc.calcStats(bData, true, false, valuesRange, dataForStats.getMaxAdu());
			return new RGBLStatsData(rStats, gStats, bStats, RGBStatsType.COMPOSITION);
		} else {
			throw new IllegalStateException("Unsupported number of layer for statistics " + dataForStats.getLayersCount());
		}
	}

	public static int[] toScaledHistogram(int[] counts) {
		return toScaledHistogram(counts, 100);
	}
	
	/**
	 * Scales counts so the largest becomes round(height): counts {2,5,10} with height 100 give
	 * mult 10 and {20,50,100}.
	 */
	public static int[] toScaledHistogram(int[] counts, double height) {
		int[] countsScaled = new int[counts.length];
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
	
	/**
	 * Only BYTE gets 256 bins; every other type, including any unlisted one, gets 65536.
	 */
	public static int binsCount(ValuesRange.Type type) {
		return switch (type) {
		case BYTE -> 256;
		case SHORT -> 256 * 256;
		case INT -> 256 * 256;
		case FLOAT, DOUBLE -> 256 * 256;
		default -> 256 * 256;
		};
	}

	/**
	 * Bundles a histogram array with a min and max value; the array reference is stored as given.
	 */
	public static class GreyscaleBothHist {
		public double min;
		public double max;
		public int[] histogram255;
		public GreyscaleBothHist(int[] histogram255, double min, double max) {
			this.histogram255 = histogram255;
			this.min = min;
			this.max = max;
		}
		
	}
	
	/**
	 * Sums each run of counts.length/targetBins adjacent bins into one: 65536 counts reduced to
	 * 256 bins sum blocks of 256, so counts[0..255] becomes result[0].
	 */
	public static int[] downsampleHistogram(int[] counts, int targetBins) {
		// A null array also gets this exception, and a targetBins of 0 throws ArithmeticException
		// from the remainder first.
		if (counts == null || counts.length % targetBins != 0) {
			throw new IllegalArgumentException("Input size must be divisible by targetBins");
		}

		int factor = counts.length / targetBins;
		int[] result = new int[targetBins];

		for (int i = 0; i < targetBins; i++) {
			int sum = 0;
			
			int start = i * factor;
			int end = start + factor;
			for (int j = start; j < end; j++) {
				sum += counts[j];
			}
			result[i] = sum;
		}

		return result;
	}
}
