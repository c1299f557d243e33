/*
 * Estimates camera read noise from a stack of bias FITS frames, working through the pixel
 * positions in blocks and spreading each block's per-position work over ParallelProcessor.
 * calcRnADU takes the frame size from the first file. For each block it loads that pixel range
 * from every file and turns the values one position takes across the files into a MAD-based sigma.
 * The median of all those sigmas is the ADU result. calcRnE and calcRnEResult multiply it by the
 * gain to get electrons, while main parses the command line, gathers files through collectFiles
 * and toFiles, and prints the electron figure.
 */
package org.torretix.noisestat;

import cz.cytefen.concurrent.ParallelProcessor;
import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.torretix.noisestat.util.BlockSizeUtil;

public class ImagesNoiseCalcParallel {
	/**
	 * Holds the ADU noise, the block size used and the elapsed milliseconds, timed from after the
	 * block size is chosen until the median is taken.
	 */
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
	
	public static long availableMemory() {
		Runtime rt = Runtime.getRuntime();
		long max  = rt.maxMemory();
		long used = rt.totalMemory() - rt.freeMemory();
		return max - used;
	}
	
	/**
	 * Loads the file through getImageRawData on every call and copies values [from, toExc) of its
	 * flat data array; toExc must not exceed the data length, or arraycopy throws.
	 */
	public static double[] getDataRange(File file, int from, int toExc) throws IOException {
		ImageRawData imageRawData = FitsImageData.getImageRawData(file.getAbsolutePath());
		double[] out = new double[toExc - from];
		System.arraycopy(imageRawData.data, from, out, 0, toExc - from);
		return out;
    }
	
	public static double calcRnE(File[] files, double gain) throws IOException {
		// Gain is in electrons per ADU: 4.0 ADU at gain 0.25 gives 1.0 e-.
		return calcRnADU(files).getNoise() * gain;
	}
	
	public static NoiseEResult calcRnEResult(File[] files, double gain) throws IOException {
		ImagesNoiseResult aduResult = calcRnADU(files);
		return new NoiseEResult(aduResult.getNoise() * gain, aduResult);
	}

	/**
	 * files must not be empty; the first file fixes the pixel count, so every other file must hold
	 * at least that many values.
	 */
	public static ImagesNoiseResult calcRnADU(File[] files) throws IOException {
		int blockSize = 0;
		ImageRawData imageRawData = FitsImageData.getImageRawData(files[0].getAbsolutePath());
		int size = imageRawData.widthHeightDepth.width * imageRawData.widthHeightDepth.height;
		int bitsPerPixel = imageRawData.valuesRange.getType().getBits();
		// Image size in bytes, e.g. 4000 x 3000 pixels at 16 bits gives 12,000,000 x 16 / 8 =
		// 24,000,000, which BlockSizeUtil combines with the file count into the number of
		// positions per block.
		int imageSize = (int)((double) size * bitsPerPixel / 8.0);
		blockSize = BlockSizeUtil.blockSize(imageSize, files.length);
				
		long startMillis = System.currentTimeMillis();
		double[] pixelSigmas = new double[size];
		
		// Steps of blockSize positions, the last one shorter: size 10 with blockSize 4 gives
		// [0,4), [4,8), [8,10); blockSize must be positive for the loop to advance.
		for (int start = 0; start < size; start += blockSize) {
			int end = Math.min(start + blockSize, size);
			int total = end - start;
			
			//read the same pixel range from every file
			double[][] filesPortions = new double[files.length][];
			for (int i = 0; i < files.length; i++) {
				filesPortions[i] = getDataRange(files[i], start, end);
			}
			
			// The lambda may capture only effectively final locals, so the block start is copied;
			// indices inside the callback run from 0 to total, relative to the block.
			final int startFinal = start;
			ParallelProcessor.process(total, (startForThread, endForThread) -> {
				//each thread will have its own pixelInFiles array where to copy correct values from
				//files portions
				double[] pixelInFiles = new double[filesPortions.length];
				
				for (int arrIndex = startForThread; arrIndex < endForThread; arrIndex++) {
					for (int fileIndex = 0; fileIndex < filesPortions.length; fileIndex++) {
						double[] filesPortion = filesPortions[fileIndex];
						pixelInFiles[fileIndex] = filesPortion[arrIndex];
					}
					
					//robust per-pixel sigma across files estimated from MAD
					double madVal = ImageArit.mad(pixelInFiles);
					double robustSigma = ImageArit.MAD_TO_SIGMA * madVal;

					//store to original array, synchronization not needed as each thread deals with different arr index
					pixelSigmas[startFinal + arrIndex] = robustSigma;
				}	
			});
		}
		// A median rather than a mean keeps a few positions with extreme sigmas from shifting the
		// result.
		double rnADU = ImageArit.median(pixelSigmas);
		return new ImagesNoiseResult(rnADU, blockSize, System.currentTimeMillis() - startMillis);
	}
	
	private static void printUsage() {
		System.out.println("ImageNoise — tool to compute RN from number of FITS files\n");
		System.out.println("Commands:");
		System.out.println("  <bias_fits_directories_or_files> --gain <gain> [--recursive <true|false>]\n"
				+ "default no recursion, only first level");
	}
	
    /**
     * Paths are expanded in order and concatenated, so a path given twice, or a file also found
     * inside a listed directory, appears more than once.
     */
    public static File[] collectFiles(List<String> paths, boolean recursive) {
        return paths.stream()
                .flatMap(p -> toFiles(new File(p), recursive))
                .toArray(File[]::new);
    }

    /**
     * A file is returned as is; a directory yields its regular files whatever their names, plus,
     * when recursive, those of every subdirectory at any depth; a missing path yields nothing.
     */
    private static Stream<File> toFiles(File f, boolean recursive) {
        if (f.isFile()) {
            return Stream.of(f);
        } else if (f.isDirectory()) {
            Stream<File> children = Stream.of(f.listFiles())
                    .filter(File::isFile);
            if (recursive) {
                Stream<File> subdirs = Stream.of(f.listFiles())
                        .filter(File::isDirectory)
                        .flatMap(d -> toFiles(d, true));
                return Stream.concat(children, subdirs);
            } else {
                return children;
            }
        } else {
            return Stream.empty();
        }
    }
    
    public static boolean isDouble(String s) {
        // Needs at least one digit, with optional sign, dot and exponent: "0.25", ".5" and "1e3"
        // pass, "1." and null do not.
        return s != null && s.matches("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
    }
    
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
        	printUsage();
        	return;
        }

        List<String> files = new ArrayList<>();
        Map<String, String> opts = new HashMap<>();

        // An argument starting with -- is a key that takes the next argument as value unless that
        // one also starts with -- or none is left, giving null; others are paths. "bias --gain
        // 0.25 --recursive true" gives paths [bias], gain=0.25, recursive=true.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--")) {
                String key = a.substring(2);
                String val = null;
                if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                    val = args[++i];
                }
                opts.put(key, val);
            } else {
                files.add(a);
            }
        }
        if (!isDouble(opts.get("gain"))) {
        	System.err.println("There must be a --gain real_number");
			printUsage();
        	System.exit(1);
        }
        // Recursion is on only for exactly "true"; an absent option or a bare --recursive maps to
        // null and leaves it off.
        File[] biasFiles = collectFiles(files, "true".equals(opts.getOrDefault("recursive", null)));
        if (biasFiles.length < 5) {
        	System.err.println("There must be at least 5 fits files");
			printUsage();
        	System.exit(1);
        }
        System.out.println("Number of files: " + biasFiles.length);
        double gain = Double.parseDouble(opts.get("gain"));
        NoiseEResult result = calcRnEResult(biasFiles, gain);
        System.out.println("RN: " + result.getNoiseE() + "e-, gain: " + gain);
    }
}
