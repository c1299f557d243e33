/*
 * Reads FITS images through the nom.tam library into ImageRawData and writes ImageRawData back as
 * a one-HDU FITS file. getFlatPixels is the shared decoding step: it flattens the image HDU picked
 * by FitsUtil.imageHDU, applies BZERO and BSCALE and fills a ValuesRange supplied by the caller.
 * getImagePixels, getDeepPixels and the crop loader reshape that output. Saving hands sample
 * encoding to a ToDataObject chosen by ValuesRange.Type. It then writes the scaling and axis cards
 * itself before copying the remaining header items.
 */
package cz.cytefen.fits.image;

import cz.cytefen.fits.image.ValuesRange.Type;
import cz.cytefen.fits.image.toDataObject.EncodedImageData;
import cz.cytefen.fits.image.toDataObject.ToByteDataObject;
import cz.cytefen.fits.image.toDataObject.ToDataObject;
import cz.cytefen.fits.image.toDataObject.ToDoubleDataObject;
import cz.cytefen.fits.image.toDataObject.ToFloatDataObject;
import cz.cytefen.fits.image.toDataObject.ToIntDataObject;
import cz.cytefen.fits.image.toDataObject.ToShortDataObject;
import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsHeaderItem;
import cz.cytefen.fits.util.FitsHeaderParserUtil;
import cz.cytefen.fits.util.FitsUtil;
import cz.cytefen.fits.util.WidthHeightDepth;

import java.io.File;
import java.io.IOException;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.util.ArrayFuncs;

/**
 * Load and store image data in fits format
 */
public class FitsImageData {
	
	/**
	 * Any failure becomes IOException. When the path is not a regular file, the message says so
	 * and the cause is dropped.
	 */
	public static ImageRawData getImageRawData(String filePath) throws IOException {
		try (Fits fits = new Fits(new File(filePath));) { 
			ValuesRange valuesRange = new ValuesRange();
			ImageHDU imageHDU = FitsUtil.imageHDU(fits);
			double[] pixels = getFlatPixels(imageHDU, valuesRange);
			WidthHeightDepth widthHeightDepth = FitsUtil.getWidthHeightDepth(imageHDU);
			List<FitsHeaderItem> headerValues = FitsUtil.getHeaderValues(imageHDU);
			return new ImageRawData(pixels, widthHeightDepth, valuesRange, new FitsHeaderInfo(headerValues));
		} catch (Exception e) {
			if (!new File(filePath).isFile()) {
				throw new IOException("File " + filePath + " doesn't exist");
			} else {
				throw new IOException("Reading " + filePath + " failed", e);
			}
		}
	}
	
	/**
	 * A null or unlisted type falls back to double encoding.
	 */
	public static void saveImageRawData(String filePath, ImageRawData imageRawData, ValuesRange.Type type) throws IOException {
		if (type == Type.DOUBLE) {
			saveImageRawData(filePath, imageRawData, new ToDoubleDataObject());
		} else if (type == Type.FLOAT) {
			saveImageRawData(filePath, imageRawData, new ToFloatDataObject());
		} else if (type == Type.INT) {
			saveImageRawData(filePath, imageRawData, new ToIntDataObject());
		} else if (type == Type.SHORT) {
			saveImageRawData(filePath, imageRawData, new ToShortDataObject());
		} else if (type == Type.BYTE) {
			saveImageRawData(filePath, imageRawData, new ToByteDataObject());
		} else {
			saveImageRawData(filePath, imageRawData, new ToDoubleDataObject());
		}
	}

	/**
	 * The encoder returns the typed array plus the BZERO and BSCALE that map it back to physical
	 * values, and makeHDU builds the HDU from that array.
	 */
	public static void saveImageRawData(String filePath, ImageRawData imageRawData, ToDataObject toDataObject) throws IOException {
		try {
			int width = imageRawData.widthHeightDepth.width;
			int height = imageRawData.widthHeightDepth.height;
			int depth = imageRawData.widthHeightDepth.depth;

			EncodedImageData encoded = toDataObject.getDataObject(imageRawData);
			BasicHDU<?> imageHdu = Fits.makeHDU(encoded.data());

			Header header = imageHdu.getHeader();

			// Scaling and axis cards come from the encoder and the dimensions. The loop below
			// skips these names, so stale values in the source header cannot override them.
			header.addValue("BZERO", encoded.bzero(), null);
			header.addValue("BSCALE", encoded.bscale(), null);
			// A depth of 1 writes a 2-D image with no NAXIS3.
			int naxis = depth > 1 ? 3 : 2;
			header.addValue("NAXIS", naxis, "Number of data axes");
			header.addValue("NAXIS1", width, "Length of data axis 1");
			header.addValue("NAXIS2", height, "Length of data axis 2");
			if (depth > 1) {
				header.addValue("NAXIS3", depth, "Length of data axis 3");
			}

			for (FitsHeaderItem item : imageRawData.fitsHeaderInfo.items) {
				String key = item.getName();
				String value = item.getValue();
				String comment = item.getComment();
				// Structural names and any key already in the new header are skipped, so of items
				// sharing a name only the first is copied.
				if (key.startsWith("NAXIS") || key.equals("BITPIX") || key.equals("SIMPLE") || key.equals("EXTEND")
						|| key.equals("BZERO") || key.equals("BSCALE") || header.containsKey(key)) {
					continue;
				}

				// COMMENT and HISTORY, matched in any letter case, go through dedicated helpers
				// instead of key/value cards.
				if ("COMMENT".equalsIgnoreCase(key)) {
					FitsHeaderParserUtil.addComment(header, value != null ? value : comment);
					continue;
				}
				if ("HISTORY".equalsIgnoreCase(key)) {
					FitsHeaderParserUtil.addHistory(header, value != null ? value : comment);
					continue;
				}

				// Empty values are dropped only after the COMMENT and HISTORY branches, so empty
				// commentary still reaches the helpers.
				if (value == null || value.isEmpty()) {
					continue;
				}

				// Values are typed by trying int, then double, then string. For example, "42"
				// becomes an integer, "1.5" and "1e3" become doubles, and "T" stays text.
				try {
					int intVal = Integer.parseInt(value);
					header.addValue(key, intVal, comment);
				} catch (NumberFormatException e1) {
					try {
						double doubleVal = Double.parseDouble(value);
						header.addValue(key, doubleVal, comment);
					} catch (NumberFormatException e2) {
						header.addValue(key, value, comment);
					}
				}
			}
			File file = new File(filePath);

			try (Fits fits = new Fits();) {
				fits.addHDU(imageHdu);
				fits.write(file);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Writing " + filePath + " failed", e);
		}
	}
	
	/**
	 * Returns [y][x] rows. For a cube only the first plane is returned, since getImagePixels
	 * copies just width*height values from the start. Failures map to IOException as in
	 * getImageRawData.
	 */
	public static double[][] getImageData(String filePath) throws IOException {
		try (Fits fits = new Fits(new File(filePath));) { 
			ValuesRange valuesRange = new ValuesRange();
			ImageHDU imageHDU = FitsUtil.imageHDU(fits);
			return getImagePixels(imageHDU, valuesRange);
		} catch (Exception e) {
			if (!new File(filePath).isFile()) {
				throw new IOException("File " + filePath + " doesn't exist");
			} else {
				throw new IOException("Reading " + filePath + " failed", e);
			}
		}
	}
	
	/**
	 * Crops every plane to the half-open rectangle [fromX,toXExcl) x [fromY,toYExcl). The whole
	 * image is decoded first, and the returned range describes the full image, not the crop.
	 * Exceptions are not converted to IOException here.
	 */
	public static ImageRawData getImageRawData(String filePath, int fromX, int fromY, int toXExcl, int toYExcl) throws IOException {
		try (Fits fits = new Fits(new File(filePath));) {
			ValuesRange valuesRange = new ValuesRange();
			ImageHDU imageHDU = FitsUtil.imageHDU(fits);
			double[] raw = getFlatPixels(imageHDU, valuesRange);
			WidthHeightDepth widthHeightDepth = FitsUtil.getWidthHeightDepth(imageHDU);

			final int roiWidth = toXExcl - fromX;
			final int roiHeight = toYExcl - fromY;
			final int depth = widthHeightDepth.depth;
			final int width = widthHeightDepth.width;
			final int height = widthHeightDepth.height;
			// Rejects empty or out-of-bounds rectangles before allocating the result.
			if (fromX < 0 || fromY < 0 || toXExcl > width || toYExcl > height || fromX >= toXExcl || fromY >= toYExcl) {
				throw new IllegalArgumentException("Crop must be non-empty and inside the image");
			}
			double[] roiFlat = new double[roiWidth * roiHeight * depth];

			int idx = 0;
			for (int z = 0; z < depth; z++) {
				for (int y = fromY; y < toYExcl; y++) {
					for (int x = fromX; x < toXExcl; x++) {
						// Example: for a 100x80 image cropped to (10,20)-(30,50), the ROI is
						// 20x30, and in plane 1 the first copied sample comes from 8000 + 2000 +
						// 10 = 10010.
						int srcIndex = z * (width * height) + y * width + x;
						roiFlat[idx++] = raw[srcIndex];
					}
				}
			}
			// Headers
			List<FitsHeaderItem> headerValues = FitsUtil.getHeaderValues(imageHDU);
			for (FitsHeaderItem item : headerValues) {
				// Keeps the header consistent with the crop. Axis lengths shrink, and the
				// reference pixel shifts by the crop origin, so CRPIX1 512.5 with fromX 10 becomes
				// 502.5. Other cards, NAXIS3 included, are kept as read.
				switch (item.getName()) {
					case "NAXIS1" -> item.setValue(Integer.toString(roiWidth));
					case "NAXIS2" -> item.setValue(Integer.toString(roiHeight));
					case "CRPIX1" -> item.setValue(Double.toString(imageHDU.getHeader().getDoubleValue("CRPIX1") - fromX));
					case "CRPIX2" -> item.setValue(Double.toString(imageHDU.getHeader().getDoubleValue("CRPIX2") - fromY));
				}
			}
			return new ImageRawData(roiFlat, new WidthHeightDepth(roiWidth, roiHeight, depth), valuesRange, new FitsHeaderInfo(headerValues));
		}
	}
	
	/**
	 * Row y is copied from offset y*width of the flat buffer.
	 */
	public static double[][] getImagePixels(ImageHDU imageHdu, ValuesRange valuesRange) {
		double[] flatPixels = getFlatPixels(imageHdu, valuesRange);
		WidthHeightDepth dimensions = FitsUtil.getWidthHeightDepth(imageHdu);
		double[][] pixels = new double[dimensions.height][dimensions.width];
		for (int y = 0; y < dimensions.height; ++y) {
			System.arraycopy(flatPixels, y * dimensions.width, pixels[y], 0, dimensions.width);
		}
		return pixels;
	}
	
	/**
	 * Physical values are BZERO + raw * BSCALE, with 0 and 1 used when the cards are absent. The
	 * product is computed in double, so integer samples cannot overflow.
	 */
	public static double[] getFlatPixels(ImageHDU imageHdu, ValuesRange valuesRange) {
		double bzero = imageHdu.getHeader().getDoubleValue("BZERO", 0);
		double bscale = imageHdu.getHeader().getDoubleValue("BSCALE", 1);
		Object dataObj = imageHdu.getKernel();
		if (dataObj == null) {
			throw new IllegalArgumentException("File is corrupted or unsupported");
		}
		Object flatObj = ArrayFuncs.flatten(dataObj);
		double[] pixels = null;
		// Floating-point data gets the scanned min and max of the scaled values, not a nominal
		// type range.
		if (flatObj instanceof float[]) {
			float[] flatPixels = (float[]) flatObj;
			int count = flatPixels.length;

			pixels = new double[count];

			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			for (int i = 0; i < count; ++i) {
				double val = bzero + flatPixels[i] * bscale;
				pixels[i] = val;

				if (val < min) min = val;
				if (val > max) max = val;
			}
			valuesRange.setFrom(min);
			valuesRange.setTo(max);
			valuesRange.setType(ValuesRange.Type.FLOAT);
		} else if (flatObj instanceof double[]) {
			double[] flatPixels = (double[]) flatObj;
			int count = flatPixels.length;

			pixels = new double[count];

			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			for (int i = 0; i < count; ++i) {
				double val = bzero + flatPixels[i] * bscale;
				pixels[i] = val;

				if (val < min) min = val;
				if (val > max) max = val;
			}
			valuesRange.setFrom(min);
			valuesRange.setTo(max);
			valuesRange.setType(ValuesRange.Type.DOUBLE);
		} else if (flatObj instanceof int[]) {
			int[] flatPixels = (int[]) flatObj;
			int count = flatPixels.length;

			pixels = new double[count];

			for (int i = 0; i < count; ++i) {
				pixels[i] = bzero + flatPixels[i] * bscale;
			}
			// range of the whole data type, not of the actual values
			valuesRange.setFrom(Integer.MIN_VALUE * bscale + bzero);
			valuesRange.setTo(Integer.MAX_VALUE * bscale + bzero);
			valuesRange.setType(ValuesRange.Type.INT);
		} else if (flatObj instanceof short[]) {
			short[] flatPixels = (short[]) flatObj;
			int count = flatPixels.length;

			pixels = new double[count];

			for (int i = 0; i < count; ++i) {
				pixels[i] = bzero + flatPixels[i] * bscale;
			}
			// Example: BZERO 32768 and BSCALE 1 give 0..65535, and a stored -32768 decodes to 0.
			valuesRange.setFrom(Short.MIN_VALUE * bscale + bzero);
			valuesRange.setTo(Short.MAX_VALUE * bscale + bzero);
			valuesRange.setType(ValuesRange.Type.SHORT);
		} else if (flatObj instanceof byte[]) {
			byte[] flatPixels = (byte[]) flatObj;
			int count = flatPixels.length;

			pixels = new double[count];

			for (int i = 0; i < count; ++i) {
				pixels[i] = bzero + (flatPixels[i] & 0xFF) * bscale; // bytes are unsigned
			}
			// Bytes count 0..255 before scaling, so the range runs from BZERO to 255*BSCALE +
			// BZERO.
			valuesRange.setFrom(0 + bzero);
			valuesRange.setTo(255f * bscale + bzero);
			valuesRange.setType(ValuesRange.Type.BYTE);
		} else {
			// Other flattened array types, long[] included, are rejected here.
			throw new IllegalStateException("Unsupported type of pixels " + flatObj.getClass());
		}

		return pixels;
	}

	/**
	 * Reshapes a planar buffer into [z][y][x]. pixels must hold at least depth*height*width
	 * values, or ArrayIndexOutOfBoundsException follows.
	 */
	public static double[][][] getDeepPixels(double[] pixels, WidthHeightDepth widthHeightDepth) {
		int depth = widthHeightDepth.depth;
		int height = widthHeightDepth.height;
		int width = widthHeightDepth.width;
		double[][][] out = new double[depth][height][width]; // [z][y][x]

		for (int z = 0; z < depth; z++) {
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int srcIndex = z * (width * height) + y * width + x;
					out[z][y][x] = pixels[srcIndex];
				}
			}
		}
		return out;
	}
}
