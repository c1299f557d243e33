/*
 * Scores each pixel by how many standard deviations it lies from its neighbours, then uses
 * bisection to find the Z or raw-value threshold that yields a required count of hot or cold
 * pixels. PixelCalc does the per-pixel statistics, getZArray and calcZArray run it over row
 * ranges, and the Diff records turn a candidate threshold into required-minus-found counts.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.fits.util.ArrayImageUtil;

import java.util.function.Function;

/**
 * Z-score (standard score) computed from hot or cold pixels in specified window centered by pixel being analyzed.
 * Z-score is calculated on pixels inside window as follows.
 * <p>
 * 1. Perform a sum of all pixels in window except center one
 * <p>
 * 2. Divide result by number of pixels (all pixels in window except center one = (window size in pixels)^2 - 1)
 * <p>
 * 3. Calculate standard deviation. For calculation of this the mean previously calculated is used
 * <p>
 * 4. Z-score is (value of center pixel)/(standard deviation) - (mean)/(standard deviation)
 */
public class BadPixelCalc {
	/**
	 * Tolerance used only when the neighbourhood's sigma is zero, to decide whether the centre
	 * equals the mean.
	 */
	private static final double epsilon = 3.0518043793392844e-05;
	public static double[][] getZArray(double[][] inputImage, int windowSize) throws InterruptedException {
		return getZArray(inputImage, windowSize, 0, inputImage.length);
	}
	
	/**
	 * Rows outside fromLine to toLineExc stay null, and the width comes from row 0, so the image
	 * must be non-empty and rectangular; interruption is checked once per row.
	 */
	public static double[][] getZArray(double[][] inputImage, int windowSize, int fromLine, int toLineExc) throws InterruptedException {
		int height = inputImage.length;
		double[][] result = new double[height][];
		
		PixelCalc pixelCalc = new PixelCalc(inputImage, windowSize);

		Thread thread = Thread.currentThread();
		int width = inputImage[0].length;
		for (int y = fromLine; y < toLineExc; y++) {
			if (thread.isInterrupted()) {
				throw new InterruptedException("Task was interrupted");
			}
			result[y] = new double[width];
			for (int x = 0; x < width; x++) {
				double z = pixelCalc.calcZ(x, y);
				result[y][x] = z;
			}
		}
		return result;
	}
	
	public static double[][] createEmptyZArray(int width, int height) {
		double[][] result = new double[height][];
		for (int y = 0; y < height; y++) {
			result[y] = new double[width];
		}
		return result;
	}

	/**
	 * Writes into the caller's shared zArray, so threads can be given disjoint row ranges; on
	 * interruption it sets the interrupt flag again and returns, leaving later rows unchanged.
	 */
	public static void calcZArray(double[][] image, double[][] zArray, int windowSize, int fromLine, int toLineExc) {
		PixelCalc pixelCalc = new PixelCalc(image, windowSize);

		int width = image[0].length;
		Thread thread = Thread.currentThread();
		for (int y = fromLine; y < toLineExc; y++) {
			if (thread.isInterrupted()) {
				thread.interrupt();
				return;
			}
			zArray[y] = new double[width];
			for (int x = 0; x < width; x++) {
				double z = pixelCalc.calcZ(x, y);
				zArray[y][x] = z;
			}
		}
	}

	/**
	 * Cuts a window around one pixel of a flat image and scores its centre; windowSize 5 gives
	 * centre coordinate 2.
	 */
	public static double calcZ(double[] image, int middleX, int middleY, int width, int height, int fileIndex, int windowSize) {
		double[][] window = ArrayImageUtil.getWindow(image, middleX, middleY, width, height, fileIndex, windowSize);
		PixelCalc pixelCalc = new PixelCalc(window, windowSize);
		int coord = windowSize / 2;
		return pixelCalc.calcZ(coord, coord);
	}
	
	/**
	 * Reuses one neighbours buffer across calls, so one instance must not be used from several
	 * threads at once.
	 */
	public static class PixelCalc {
		private double[][] image;
		private int width;
		private int height;
		private int half;
		private double[] neighbors;
		
		public PixelCalc(double[][] image, int windowSize) {
			this.image = image;
			this.width = image[0].length;
			this.height = image.length;
			this.half = windowSize / 2;
			// Holds every pixel of the window except the centre, e.g. 24 slots for windowSize 5.
			this.neighbors = new double[windowSize * windowSize - 1];
		}
		
		public double calcZ(int x, int y) {
			/* Compute mean and standard deviation of neighborhood
			 * Excluding original data point is important, since it's just unchanged original noise becoming stronger
			 * And also for cold pixel this certainly excludes hot pixels (zero is the lowest possible value)
			 * and vice versa
			 */
			int counter = 0;
			double sum = 0;
			for (int dy = -half; dy <= half; dy++) {
				for (int dx = -half; dx <= half; dx++) {
					if (dx == 0 && dy == 0) continue;
					int pixX = x + dx;
					int pixY = y + dy;
					// Neighbours outside the image are skipped, so at a corner a 5x5 window
					// contributes only 8 values.
					if (pixX < 0 || pixX >= width) continue;
					if (pixY < 0 || pixY >= height) continue;
					double d = image[pixY][pixX];
					if (!Double.isNaN(d)) {
						neighbors[counter++] = d;
						sum += d;
					}
				}
			}
			// If no neighbour is usable (all NaN, or a 1x1 window), counter is 0, mean is NaN and
			// the returned z is NaN.
			double mean = sum / counter;
			
			double sumVar = 0;
			for (int i = 0; i < counter; i++) {
				double diff = (neighbors[i] - mean);
				sumVar += (diff * diff);
			}
			// Population variance: divides by the neighbour count, not count minus one.
			double variance = sumVar / counter;
			double sigma = Math.sqrt(variance);
			
			double d = image[y][x];
			// A flat neighbourhood gives zero sigma, so instead of dividing it returns 0 when the
			// centre matches the mean, otherwise an infinite score; e.g. neighbours all 100 and
			// centre 150 give positive infinity.
			if (sigma == 0.0) {
				if (isEqualWithinTolerance(d, mean)) return 0;
				if (d > mean) return Double.POSITIVE_INFINITY;
				return Double.NEGATIVE_INFINITY;
			}
			// Example: mean 100, sigma 5 and centre 120 give z = 4.
			return (d - mean) / sigma;
		}
	}

	/**
	 * 'C' searches Z between -10000 and 0; any other type searches -100 to 10000, driving required
	 * minus found toward zero.
	 */
	public static double findZ(double[][] zArray, int requiredNumber, char type) throws InterruptedException {
		if (type == 'C') {
			// min is the lowest value there could be ZScore as a value of some pixel
			// zero is the largest possible, to be found if all negative ZScores are less frequent than required number 
			Function<Double, Double> f = new DiffColdFunction(zArray, requiredNumber);
			return BisectionAlg.bisection(-10000, 0.0, 1.0, 30, f);
		} else {
			// max is largest value there could be ZScore as a value of some pixel
			Function<Double, Double> f = new DiffHotFunction(zArray, requiredNumber);
			return BisectionAlg.bisection(-100, 10000, 1.0, 30, f);
		}
	}
	
	/**
	 * Calculate number of Z pixels that are greater than or equal to compared Z (difference, that should be zero)
	 * @param requiredNumber required number of hot pixels
	 */
	public static record DiffHotFunction(double[][] zArray, int requiredNumber) implements Function<Double, Double> {
		@Override
		public Double apply(Double val) {
			int count = 0;
			for (int i = 0; i < zArray.length; i++) {
				double[] row = zArray[i];
				for (int j = 0; j < row.length; j++) {
					if (zArray[i][j] >= val) {
						count++;
					}
				}
			}
			return (double) (requiredNumber - count);
		}
	}

	/**
	 * Calculate number of Z pixels that are less than or equal to compared Z (difference, that should be zero)
	 * @param requiredNumber required number of cold pixels
	 */
	public static record DiffColdFunction(double[][] zArray, int requiredNumber) implements Function<Double, Double> {
		@Override
		public Double apply(Double val) {
			int count = 0;
			for (int i = 0; i < zArray.length; i++) {
				double[] row = zArray[i];
				for (int j = 0; j < row.length; j++) {
					if (zArray[i][j] <= val) {
						count++;
					}
				}
			}
			return (double) (requiredNumber - count);
		}
	}
	
	public static final boolean isEqualWithinTolerance(double x, double mu) {
		return Math.abs(x - mu) < epsilon;
	}
	
	/**
	 * Same bisection idea applied to raw pixel values between 0 and 65535 instead of Z-scores.
	 */
	public static double calcAduThreshold(double[] data, int requiredCount, char type) {
		if (type == 'C') {
			Function<Double, Double> f = new DiffColdThrFunction(data, requiredCount);
			return BisectionAlg.bisection(0.0, 65535.0, 5.0, 30, f); 
		} else {
			Function<Double, Double> f = new DiffHotThrFunction(data, requiredCount);
			return BisectionAlg.bisection(0.0, 65535.0, 5.0, 30, f); 
		}
	}
	
	/**
	 * Unlike the Z variants, the raw-value counts use strict comparisons, so pixels exactly at the
	 * threshold are not counted.
	 */
	public static record DiffColdThrFunction(double[] data, int requiredNumber) implements Function<Double, Double> {
		@Override
		public Double apply(Double thr) {
			int count = calcLessThan(data, thr);
			return (double) (requiredNumber - count);
		}
	}
	
	public static record DiffHotThrFunction(double[] data, int requiredNumber) implements Function<Double, Double> {
		@Override
		public Double apply(Double thr) {
			int count = calcGreaterThan(data, thr);
			return (double) (requiredNumber - count);
		}
	}
	
	public static int calcLessThan(double[] data, double lessThan) {
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] < lessThan) count++;
		}
		return count;
	}
	
	public static int calcGreaterThan(double[] data, double greaterThan) {
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] > greaterThan) count++;
		}
		return count;
	}
}
