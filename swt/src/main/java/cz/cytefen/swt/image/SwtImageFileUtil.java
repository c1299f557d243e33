/*
 * Maps image file names to SWT image-type constants by their suffix and loads ImageData from a
 * file.
 */
package cz.cytefen.swt.image;

import cz.cytefen.file.PathUtil;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;

public class SwtImageFileUtil {
	
	/**
	 * @param filename name or path of the image file
	 * @return one of SWT.IMAGE_BMP, SWT.IMAGE_ICO, SWT.IMAGE_JPEG, SWT.IMAGE_PNG
	 */
	public static int getSwtImageType(String filename) {
		String[] parsed = PathUtil.parseFullPathSuffix(filename);
		// The case labels expect the suffix with its leading dot, and lower-casing makes
		// "PHOTO.JPG" map to IMAGE_JPEG.
		switch (parsed[1].toLowerCase()) {
		case ".png":
			return SWT.IMAGE_PNG;
		case ".jpeg":
			return SWT.IMAGE_JPEG;
		case ".jpg":
			return SWT.IMAGE_JPEG;
		case ".bmp":
			return SWT.IMAGE_BMP;
		case ".ico":
			return SWT.IMAGE_ICO;
		default:
			// Any suffix not listed, such as ".gif", throws instead of returning a type.
			throw new IllegalStateException("Unexpected value: " + parsed[1].toLowerCase());
		}
	}

	/** 
	 * Loads image data. If exception, cannot load - wrong format
	 * @param file file with image
	 * @return image data
	 * @throws IOException
	 */
	public static ImageData loadImageData(File file) throws IOException {
		// The ImageData constructor reads and decodes the file at that path.
		return new ImageData(file.toString());
	}
}
