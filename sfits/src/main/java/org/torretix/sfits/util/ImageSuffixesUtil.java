/*
 * Holds the lowercase file suffixes treated as images: FITS variants and common raster formats. A
 * static block combines them once into one list, with the FITS suffixes first.
 */
package org.torretix.sfits.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ImageSuffixesUtil {

	private static final List<String> FITS_SUFFIXES = List.of(".fit", ".fits", ".fz", ".new");

	private static final List<String> COMMON_IMAGES_SUFFIXES = List.of(".tiff", ".tif", ".jpg", ".jpeg", ".png", ".bmp", ".gif");

	private static final List<String> IMAGE_SUFFIXES = new ArrayList<>();

	static {
		IMAGE_SUFFIXES.addAll(FITS_SUFFIXES);
		IMAGE_SUFFIXES.addAll(COMMON_IMAGES_SUFFIXES);
	}

	/**
	 * The returned function lowercases a suffix and maps each FITS suffix to "fit", so ".FITS" and
	 * ".fz" fall into one group. Any other suffix yields null.
	 */
	public static Function<String, String> createRelatedImagesSuffixesKeys() {
		return s -> switch (s.toLowerCase()) {
		case ".fit" -> "fit";
		case ".fits" -> "fit";
		case ".fz" -> "fit";
		case ".new" -> "fit";
		default -> null;
		};
	}

	public static List<String> getImageSuffixes() {
		return IMAGE_SUFFIXES;
	}

	public static List<String> getFitsSuffixes() {
		return FITS_SUFFIXES;
	}

	public static List<String> getCommonImagesSuffixes() {
		return COMMON_IMAGES_SUFFIXES;
	}

}
