/*
 * Loads ordinary raster images through ImageIO and returns them in the same ImageRawData form the
 * FITS loader uses: a planar double array, dimensions, a value range and a header. getImageRawData
 * reads the file, and toRawDoubleArray unpacks it one channel plane at a time, either straight
 * from the backing arrays or through a per-pixel fallback. The range chosen for the buffer type is
 * then replaced by the real minimum and maximum. For TIFF files the ImageDescription tag is parsed
 * as FITS header cards. When no cards result, a single ROWORDER TOP-DOWN item is supplied.
 */
package cz.cytefen.fits.image;

import cz.cytefen.fits.image.ValuesRange.Type;
import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsHeaderItem;
import cz.cytefen.fits.util.FitsHeaderParserUtil;
import cz.cytefen.fits.util.WidthHeightDepth;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load common image formats
 */
public class CommonImageData {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonImageData.class);

	/**
	 * Pixels come out planar, all of channel 0 first: a 2x2 RGB image yields 12 values, with green
	 * starting at index 4. ImageIO.read returns null rather than throwing when no reader accepts
	 * the file, so both cases end in IllegalStateException.
	 */
	public static ImageRawData getImageRawData(String absolutePath) {
		BufferedImage bufferedImage;
		try {
			bufferedImage = ImageIO.read(new File(absolutePath));
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load " + absolutePath, e);
		}
		if (bufferedImage == null) {
			throw new IllegalStateException("Unable to load " + absolutePath);
		}
		RawImage rawImage = toRawDoubleArray(bufferedImage);
		int width = rawImage.width;
		int height = rawImage.height;
		// Overwrites the range picked in toRawDoubleArray with the actual extremes but keeps its
		// type, so an 8-bit image spanning 12..200 gets 12..200, not 0..255. With zero pixels the
		// range stays inverted.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		double[] data = rawImage.data;
		for (int i = 0; i < data.length; ++i) {
			double val = data[i];
			if (val < min) min = val;
			if (val > max) max = val;
		}
		ValuesRange valuesRange = rawImage.valuesRange;
		valuesRange.setFrom(min);
		valuesRange.setTo(max);
		String suffix = getSuffixOrEmpty(absolutePath);
		// The default header has an empty item list and forces isArrayFlip to false. A header read
		// from a TIFF replaces this object, so it uses FitsHeaderInfo's own isArrayFlip.
		FitsHeaderInfo fitsHeaderInfo = new FitsHeaderInfo(new ArrayList<FitsHeaderItem>()) {
			@Override
			public boolean isArrayFlip() {
				return false;
			}
		};
		// The suffix match ignores case. An IOException from a missing or empty ImageDescription
		// is only logged, and the default header is kept.
		if (suffix.toLowerCase().equals(".tif") || suffix.toLowerCase().equals(".tiff")) {
			try {
				fitsHeaderInfo = getFitsHeaderInfo(absolutePath);
			} catch (IOException e) {
				LOGGER.warn("Unable to get metadata from {}", absolutePath);
			}
		}
		// Also covers a TIFF whose description parsed to no items. A non-empty parsed header gets
		// no ROWORDER item.
		if (fitsHeaderInfo.items.isEmpty()) {
			fitsHeaderInfo.items.add(new FitsHeaderItem("ROWORDER", "TOP-DOWN", "row order"));
		}
		return new ImageRawData(rawImage.data, new WidthHeightDepth(width, height, rawImage.channels), valuesRange, fitsHeaderInfo);
	}

	/**
	 * Holds width*height*channels planar samples together with the range picked for the buffer's
	 * data type.
	 */
	private static class RawImage {
		public final double[] data;
		public final int width;
		public final int height;
		public final int channels;
		public ValuesRange valuesRange;
		public RawImage(double[] data, int width, int height, int channels, ValuesRange valuesRange) {
			this.data = data;
			this.width = width;
			this.height = height;
			this.channels = channels;
			this.valuesRange = valuesRange;
		}
	}

	private static RawImage toRawDoubleArray(BufferedImage img) {
		Raster raster = img.getRaster();
		int width = raster.getWidth();
		int height = raster.getHeight();

		// Indexed images
		if (img.getColorModel() instanceof IndexColorModel palette) {
			int pixelCount = width * height;
			double[] out = new double[pixelCount * 3];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int index = raster.getSample(x, y, 0);
					int pixel = y * width + x;

					out[pixel] = palette.getRed(index);     // R channel
					out[pixelCount + pixel] = palette.getGreen(index); // G channel
					out[2 * pixelCount + pixel] = palette.getBlue(index); // B channel
				}
			}
			return new RawImage(out, width, height, 3, createValuesRange(0, 255, Type.BYTE));
		}

		// Non-indexed model
		int bands = raster.getNumBands();
		// Only exactly four bands lose the last one. A two-band gray-plus-alpha raster keeps both
		// bands.
		int channels = (bands == 4) ? 3 : bands; // ignore alpha
		int pixelCount = width * height;
		double[] out = new double[pixelCount * channels];

		DataBuffer buffer = raster.getDataBuffer();
		SampleModel sm = raster.getSampleModel();

		// Fast path for ComponentSampleModel
		if (sm instanceof ComponentSampleModel csm) {
			int[] bankIndices = csm.getBankIndices();
			int[] bandOffsets = csm.getBandOffsets();
			int pixelStride = csm.getPixelStride();
			int scanlineStride = csm.getScanlineStride();

			for (int b = 0; b < channels; b++) {
				int bank = bankIndices[b];
				int bandOffset = bandOffsets[b];
				int dstBase = b * pixelCount;

				for (int y = 0; y < height; y++) {
					int lineOffset = y * scanlineStride;
					for (int x = 0; x < width; x++) {
						int srcIndex = lineOffset + x * pixelStride + bandOffset;
						int dstIndex = dstBase + y * width + x;

						out[dstIndex] = getSampleAsDouble(buffer, bank, srcIndex);
					}
				}
			}

			return new RawImage(out, width, height, channels, getValuesRangeByDataType(out, buffer.getDataType()));
		}

		// Fallback: slow path
		double[] pixel = new double[bands];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixel = raster.getPixel(x, y, pixel);
				int p = y * width + x;

				for (int b = 0; b < channels; b++) {
					out[b * pixelCount + p] = pixel[b];
				}
			}
		}
		return new RawImage(out, width, height, channels, getValuesRangeByDataType(out, buffer.getDataType()));
	}

	/**
	 * Integer types get the nominal span of their storage, and signed SHORT is also reported as
	 * 0..65535. Float and double get the scanned min and max. Other types yield null.
	 */
	private static ValuesRange getValuesRangeByDataType(double[] data, int dataType) {
		if (dataType == DataBuffer.TYPE_BYTE) {
			return createValuesRange(0, 255, Type.BYTE);
		} else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
			return createValuesRange(0, 65535, Type.SHORT);
		} else if (dataType == DataBuffer.TYPE_INT) {
			return createValuesRange(Integer.MIN_VALUE, Integer.MAX_VALUE, Type.INT);
		} else if (dataType == DataBuffer.TYPE_FLOAT || dataType == DataBuffer.TYPE_DOUBLE) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < data.length; ++i) {
				double val = data[i];
				if (val < min) min = val;
				if (val > max) max = val;
			}
			return createValuesRange(min, max, dataType == DataBuffer.TYPE_FLOAT ? Type.FLOAT : Type.DOUBLE);
		} else {
			return null;
		}
	}

	/**
	 * Byte and unsigned-short samples are masked, so a stored byte -1 reads as 255. Signed SHORT
	 * keeps its sign.
	 */
	private static double getSampleAsDouble(DataBuffer buffer, int bank, int index) {
		return switch (buffer.getDataType()) {
		case DataBuffer.TYPE_BYTE -> ((DataBufferByte) buffer).getData(bank)[index] & 0xFF;
		case DataBuffer.TYPE_USHORT -> ((DataBufferUShort) buffer).getData(bank)[index] & 0xFFFF;
		case DataBuffer.TYPE_SHORT -> ((DataBufferShort) buffer).getData(bank)[index];
		case DataBuffer.TYPE_INT -> ((DataBufferInt) buffer).getData(bank)[index];
		case DataBuffer.TYPE_FLOAT -> ((DataBufferFloat) buffer).getData(bank)[index];
		case DataBuffer.TYPE_DOUBLE -> ((DataBufferDouble) buffer).getData(bank)[index];
		default -> throw new IllegalArgumentException("Unsupported DataBuffer type: " + buffer.getDataType());
		};
	}

	private static ValuesRange createValuesRange(double from, double to, Type type) {
		ValuesRange valuesRange = new ValuesRange();
		valuesRange.setFrom(from);
		valuesRange.setTo(to);
		valuesRange.setType(type);
		return valuesRange;
	}

	/**
	 * Uses the first reader ImageIO offers and the metadata of image 0 only. Every requested key
	 * is put in the map, with null when the tag is absent.
	 */
	private static Map<Integer, TIFFField> getTiffMetadata(File inputFile, Collection<Integer> keys)
			throws IOException {

		Map<Integer, TIFFField> map = new HashMap<Integer, TIFFField>();
		// Open TIFF file
		try (ImageInputStream input = ImageIO.createImageInputStream(inputFile)) {
			ImageReader reader = ImageIO.getImageReaders(input).next();
			reader.setInput(input);

			// Get first image metadata
			IIOMetadata metadata = reader.getImageMetadata(0);
			TIFFDirectory ifd = TIFFDirectory.createFromMetadata(metadata);
			for (Integer key : keys) {
				TIFFField field = ifd.getTIFFField(key);
				map.put(key, field);
			}
		}
		return map;
	}

	/**
	 * Both a missing tag and a null first value raise IOException, which getImageRawData treats as
	 * "no header".
	 */
	public static FitsHeaderInfo getFitsHeaderInfo(String filePath) throws IOException {
		Map<Integer, TIFFField> tiffMetadata = getTiffMetadata(new File(filePath), List.of(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION));
		TIFFField tiffField = tiffMetadata.get(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
		if (tiffField == null) {
			throw new IOException("TIFF field image description (270) not found");
		}
		String fitsHeader = tiffField.getValueAsString(0);
		if (fitsHeader == null) {
			throw new IOException("TIFF field image description (270) does not contain FITS header");
		}
		List<FitsHeaderItem> headerValuesComments = FitsHeaderParserUtil.getHeaderValuesComments(fitsHeader);
		return new FitsHeaderInfo(headerValuesComments);
	}

	/**
	 * Returns the extension with its dot from the last path element, accepting / and \ as
	 * separators. For example, "dir\img.TIF" gives ".TIF", while "a.b/c", ".hidden" and "dir/"
	 * give "". The argument must be non-empty, because endsWithSep reads its last character.
	 */
	private static String getSuffixOrEmpty(String fullPathOrName) {
		if (endsWithSep(fullPathOrName)) {
			return "";
		}
		int lastSepIndex = lastSepIndex(fullPathOrName);
		if (lastSepIndex != -1) {
			fullPathOrName = fullPathOrName.substring(lastSepIndex + 1);
		}
		int dotIndex = fullPathOrName.lastIndexOf(".");
		if (dotIndex <= 0) {
			return ""; // no dot, or name starting with a dot
		}
		return fullPathOrName.substring(dotIndex);
	}

	private static boolean endsWithSep(String str) {
		char lastChar = str.charAt(str.length() - 1);
		return lastChar == '/' || lastChar == '\\'; // directory end
	}

	/**
	 * Takes whichever separator occurs later, or -1 when neither occurs.
	 */
	private static int lastSepIndex(String path) {
		int lastIndexSlash = path.lastIndexOf("/");
		int lastIndexBackSlash = path.lastIndexOf("\\");
		return lastIndexSlash > lastIndexBackSlash ? lastIndexSlash : lastIndexBackSlash;
	}

	/**
	 * Folds signed and unsigned 16-bit into SHORT, as getValuesRangeByDataType does. Other
	 * buffer types throw IllegalArgumentException.
	 */
	public static Type getBitDepthPerChannel(BufferedImage bufferedImage) {
		DataBuffer buffer = bufferedImage.getRaster().getDataBuffer();
		int dataType = buffer.getDataType();
		return switch (dataType) {
		case DataBuffer.TYPE_BYTE -> Type.BYTE;
		case DataBuffer.TYPE_USHORT, DataBuffer.TYPE_SHORT -> Type.SHORT;
		case DataBuffer.TYPE_INT -> Type.INT;
		case DataBuffer.TYPE_FLOAT -> Type.FLOAT;
		case DataBuffer.TYPE_DOUBLE -> Type.DOUBLE;
		default -> throw new IllegalArgumentException("Unsupported DataBuffer type: " + buffer.getDataType());
		};
	}
}
