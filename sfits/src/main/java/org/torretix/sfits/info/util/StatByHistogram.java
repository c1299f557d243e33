/*
 * Estimates a percentile from histogram counts by returning the index of the first bin whose
 * running count reaches the target rank.
 */
package org.torretix.sfits.info.util;

public class StatByHistogram {

	public static double getMedian(int[] histogram, Long totalCount) {
		return getPercentile(histogram, totalCount, 50);
	}
	
	public static double getPercentile(int[] histogram, Long totalCount, double percentile) {
		// A null total is computed by summing the bins.
		if (totalCount == null) {
			totalCount = 0L;
			for (int value : histogram) {
				totalCount += value;
			}
		}
		if (totalCount == 0) {
			return 0;
		}
		
		// Target rank, e.g. the sample in main: a total of 20 at 50 gives (int)(21 * 0.5) = 10,
		// and the running counts 2, 5, 10 reach it at bin 2.
		int targetRank = (int)((totalCount + 1) * (percentile/100.0));
		int accumulator = 0;
		for (int i = 0; i < histogram.length; i++) {
			int value = histogram[i];
			accumulator += value;
			if (accumulator >= targetRank) {
				return i;
			}
		}
		// threshold above the accumulated count, use the last bin
		return histogram.length - 1;
	}

	public static void main(String[] args) {
		int[] histogram = new int[] { 2,3,5,4,5,1 };
		double percentile = getPercentile(histogram, 20L, 50);
		System.out.println(percentile);
	}
	
}
