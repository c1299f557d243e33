/*
 * Turns a single-channel colour-filter-array image, stored row-major in a double array, into
 * per-pixel colour and a luminance image. Pattern names become row and column offsets that shift
 * coordinates so red sites fall on an even row and an even column. debayerPixel fills in the
 * missing channels by averaging neighbours, with edge reads clamped. debayerGeneric walks a row
 * range and hands each colour to a consumer, and cfaDebayerToLuminanceData runs it over row ranges
 * in parallel and weights each colour into one value.
 */
package org.torretix.sfits.util;

import org.torretix.fitsSwt.util.ParallelPartsUtil;
import org.torretix.sfits.Constants;

public class RawImageOperations {

	/**
	 * Unknown or null names fall back to the RGGB offsets (0, 0); an offset of 1 moves red by one
	 * row or column, so BGGR (1, 1) makes pixel (0, 0) a blue site.
	 */
	public static BayerOffsets getBayerOffsets(String bayerPattern) {
	    if ("RGGB".equals(bayerPattern)) {
	        return new BayerOffsets(0, 0);
	    } else if ("BGGR".equals(bayerPattern)) {
	        return new BayerOffsets(1, 1);
	    } else if ("GRBG".equals(bayerPattern)) {
	        return new BayerOffsets(0, 1);
	    } else if ("GBRG".equals(bayerPattern)) {
	        return new BayerOffsets(1, 0);
	    }
	    return new BayerOffsets(0, 0); // default to RGGB
	}
	
	public static record BayerOffsets(int rowOffset, int colOffset) {
	}

	/**
	 * Requires 0 <= y < height and 0 <= x < width, since the centre sample is read without
	 * clamping; the result overwrites all three fields of the caller's rgbDoubles.
	 */
	public static void debayerPixel(double[] data, int y, int x, int width, int height, int rowOffset, int colOffset, RGBDoubles rgbDoubles) {
	    double red, green, blue;
	    double center = data[y * width + x];

	    // Calculate the Bayer pattern position for this pixel
	    boolean evenRow = ((y + rowOffset) % 2 == 0);
	    boolean evenCol = ((x + colOffset) % 2 == 0);

	    // Example with BGGR offsets (1, 1) at pixel (2, 3): y + 1 = 3 is odd and x + 1 = 4 is
	    // even, so it is a green site in a blue row, and red comes from the pixels above and
	    // below.
	    if (evenRow && evenCol) {
	        // Red pixel
	        red = center;
	        green = average4Raw(data, y - 1, x, y + 1, x, y, x - 1, y, x + 1, height, width);
	        blue = average4Raw(data, y - 1, x - 1, y - 1, x + 1, y + 1, x - 1, y + 1, x + 1, height, width);
	    } else if (evenRow && !evenCol) {
	        // Green pixel in red row
	        green = center;
	        red = average2Raw(data, y, x - 1, y, x + 1, height, width);
	        blue = average2Raw(data, y - 1, x, y + 1, x, height, width);
	    } else if (!evenRow && evenCol) {
	        // Green pixel in blue row
	        green = center;
	        red = average2Raw(data, y - 1, x, y + 1, x, height, width);
	        blue = average2Raw(data, y, x - 1, y, x + 1, height, width);
	    } else {
	        // Blue pixel
	        blue = center;
	        green = average4Raw(data, y - 1, x, y + 1, x, y, x - 1, y, x + 1, height, width);
	        red = average4Raw(data, y - 1, x - 1, y - 1, x + 1, y + 1, x - 1, y + 1, x + 1, height, width);
	    }

	    rgbDoubles.r = red;
	    rgbDoubles.g = green;
	    rgbDoubles.b = blue;
	}

	// Helper to get raw value with boundary checks
	private static double getSafeRaw(double[] data, int y, int x, int height, int width) {
	    // Out-of-range coordinates snap to the nearest edge, so on a 4-wide image x = 4 reads
	    // column 3 and x = -1 reads column 0, repeating the border pixel.
	    if (y < 0) y = 0;
	    else if (y >= height) y = height - 1;
	    if (x < 0) x = 0;
	    else if (x >= width) x = width - 1;
	    return data[y * width + x];
	}

	// Helper for 2-pixel average
	private static double average2Raw(double[] data, int y1, int x1, int y2, int x2, int height, int width) {
	    return (getSafeRaw(data, y1, x1, height, width) + getSafeRaw(data, y2, x2, height, width)) / 2.0;
	}

	// Helper for 4-pixel average
	private static double average4Raw(double[] data, int y1, int x1, int y2, int x2, int y3, int x3, int y4, int x4, int height, int width) {
	    return (getSafeRaw(data, y1, x1, height, width) +
	            getSafeRaw(data, y2, x2, height, width) +
	            getSafeRaw(data, y3, x3, height, width) +
	            getSafeRaw(data, y4, x4, height, width)) / 4.0;
	}

	public static double[] cfaDebayerToLuminanceData(double[] data, int width, int height, String bayerPattern) {
		double[] resultData = new double[width * height];
		double wRed = Constants.LUMINANCE_WEIGHTS.getRWeight();
		double wGreen = Constants.LUMINANCE_WEIGHTS.getGWeight();
		double wBlue = Constants.LUMINANCE_WEIGHTS.getBWeight();
		// Each pixel writes only its own index, so row ranges handled in parallel never write the
		// same slot.
		RGBPixelResultConsumer consumer = (x, y, rgb) -> resultData[y * width + x] = wRed * rgb.r + wGreen * rgb.g + wBlue * rgb.b;
		ParallelPartsUtil.doParallelEvenRows(height, (fromRow, toRow) -> {
			// A pattern name matching none of these branches leaves every result value at 0.0.
			if ("RGGB".equals(bayerPattern)) {
				debayerGeneric(data, width, height, 0, 0, fromRow, toRow, consumer);
			} else if ("BGGR".equals(bayerPattern)) {
				debayerGeneric(data, width, height, 1, 1, fromRow, toRow, consumer);
			} else if ("GRBG".equals(bayerPattern)) {
				debayerGeneric(data, width, height, 0, 1, fromRow, toRow, consumer);
			} else if ("GBRG".equals(bayerPattern)) {
				debayerGeneric(data, width, height, 1, 0, fromRow, toRow, consumer);
			}
		});
		return resultData;
	}

	public static void debayerGeneric(double[] data, int width, int height,
	        int rowOffset, int colOffset, int fromRow, int toRow,
	        RGBPixelResultConsumer pixelConsumer) {
	    
	    if (data == null || pixelConsumer == null) {
	        throw new IllegalArgumentException("Data array and pixel consumer must not be null");
	    }

	    // Clamp the requested row range to the image rows
	    int start = Math.max(0, fromRow);
	    int end = Math.min(height, toRow);
	    
	    // An empty or inverted range, or one lying wholly outside the image, returns without
	    // calling the consumer.
	    if (start >= end) return;
	    
	    // One holder per call keeps allocation out of the pixel loop and gives each parallel row
	    // range its own instance; a consumer must read it before the next pixel overwrites it.
	    RGBDoubles rgb = new RGBDoubles();

	    for (int y = start; y < end; y++) {
	        for (int x = 0; x < width; x++) {
	            debayerPixel(data, y, x, width, height, rowOffset, colOffset, rgb);
	            pixelConsumer.accept(x, y, rgb);
	        }
	    }
	}

}
