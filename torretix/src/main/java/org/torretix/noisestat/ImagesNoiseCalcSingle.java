/*
 * Computes the same stacked-bias read-noise estimate as ImagesNoiseCalcParallel, but walks every
 * block's pixel positions on the calling thread. For each block it reads the same pixel range from
 * all files, takes a MAD-based sigma of each position's values across the files, and the median of
 * all sigmas becomes the ADU noise, which the gain turns into electrons.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;

import java.io.File;
import java.io.IOException;

import org.torretix.noisestat.util.BlockSizeUtil;

public class ImagesNoiseCalcSingle {
	public static class ImagesNoiseResult {
		private double noise;
		private Integer blockSize;
		private Long duration;
		public ImagesNoiseResult(double noise, Integer blockSize, Long duration) {
			super();
			this.noise = noise;
			this.blockSize = blockSize;
			this.duration = duration;
		}
		public double getNoise() {
			return noise;
		}
		public void setNoise(double noise) {
			this.noise = noise;
		}
		public Integer getBlockSize() {
			return blockSize;
		}
		public void setBlockSize(Integer blockSize) {
			this.blockSize = blockSize;
		}
		public Long getDuration() {
			return duration;
		}
		public void setDuration(Long duration) {
			this.duration = duration;
		}
		
	}
	public static class NoiseEResult {
		private double noiseE;
		private ImagesNoiseResult imagesNoiseResult;
		public NoiseEResult(double noiseE, ImagesNoiseResult imagesNoiseResult) {
			super();
			this.noiseE = noiseE;
			this.imagesNoiseResult = imagesNoiseResult;
		}
		public double getNoiseE() {
			return noiseE;
		}
		public void setNoiseE(double noiseE) {
			this.noiseE = noiseE;
		}
		public ImagesNoiseResult getImagesNoiseResult() {
			return imagesNoiseResult;
		}
		public void setImagesNoiseResult(ImagesNoiseResult imagesNoiseResult) {
			this.imagesNoiseResult = imagesNoiseResult;
		}
		
	}
	
	/**
	 * Copies values [from, toExc) of the file's flat data array, loading the file through
	 * getImageRawData on each call.
	 */
	public static double[] getDataRange(File file, int from, int toExc) throws IOException {
		ImageRawData imageRawData = FitsImageData.getImageRawData(file.getAbsolutePath());
		double[] out = new double[toExc - from];
		System.arraycopy(imageRawData.data, from, out, 0, toExc - from);
		return out;
    }
	
	public static double calcRnE(File[] files, double gain) throws IOException {
		return calcRnADU(files).getNoise() * gain;
	}
	
	public static NoiseEResult calcRnEResult(File[] files, double gain) throws IOException {
		ImagesNoiseResult aduResult = calcRnADU(files);
		return new NoiseEResult(aduResult.getNoise() * gain, aduResult);
	}

	/**
	 * files must not be empty; the first file fixes the pixel count and so how many values every
	 * other file must supply.
	 */
	public static ImagesNoiseResult calcRnADU(File[] files) throws IOException {
		int blockSize = 0;
		ImageRawData imageRawData = FitsImageData.getImageRawData(files[0].getAbsolutePath());
		int size = imageRawData.widthHeightDepth.width * imageRawData.widthHeightDepth.height;
		int bitsPerPixel = imageRawData.valuesRange.getType().getBits();
		int imageSize = (int)((double) size * bitsPerPixel / 8.0);
		blockSize = BlockSizeUtil.blockSize(imageSize, files.length);
				
		long startMillis = System.currentTimeMillis();
		double[] pixelSigmas = new double[size];
		
		for (int start = 0; start < size; start += blockSize) {
			int end = Math.min(start + blockSize, size);
			int processBlockSize = end - start;
			
			//read the same pixel range from every file
			double[][] filesPortions = new double[files.length][];
			for (int i = 0; i < files.length; i++) {
				filesPortions[i] = getDataRange(files[i], start, end);
			}
			
			// One buffer serves every position of the block, since each position overwrites all of
			// its slots before mad reads it.
			double[] pixelInFiles = new double[filesPortions.length];

			for (int arrIndex = 0; arrIndex < processBlockSize; arrIndex++) {
				for (int fileIndex = 0; fileIndex < filesPortions.length; fileIndex++) {
					double[] filesPortion = filesPortions[fileIndex];
					pixelInFiles[fileIndex] = filesPortion[arrIndex];
				}
				
				//robust per-pixel sigma across files estimated from MAD
				double madVal = ImageArit.mad(pixelInFiles);
				// 1.4826 is the usual factor turning a MAD into a standard deviation for normally
				// distributed values: a MAD of 2 ADU gives 2.9652 ADU.
				double robustSigma = ImageArit.MAD_TO_SIGMA * madVal;

				// start + arrIndex maps the block-relative index back to the pixel position.
				pixelSigmas[start + arrIndex] = robustSigma;
			}	
		}
		double rnADU = ImageArit.median(pixelSigmas);
		return new ImagesNoiseResult(rnADU, blockSize, System.currentTimeMillis() - startMillis);
	}
	
	/**
	 * Runs the estimate on one fixed directory, keeping regular files ending in .fits or .fit
	 * whose names do not start with a dot, at gain 0.25.
	 */
	public static void main(String[] args) throws Exception {
		File[] biasFiles = new File("/home/user/Pictures/Astrofoto/Library_Darks/BIAS_0.0001s_-14.5C_GAIN100-OFFSET300_LN_HCG/biases").listFiles(f -> !f.getName().startsWith(".") && f.isFile() && (f.getName().endsWith(".fits") || f.getName().endsWith(".fit")));
		System.out.println("Read noise (e-): " + ImagesNoiseCalcSingle.calcRnEResult(biasFiles, 0.25).getNoiseE());
	}
}
