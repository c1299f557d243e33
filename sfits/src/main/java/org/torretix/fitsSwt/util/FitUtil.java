/*
 * Reads the colour filter array (Bayer) pattern of a one-shot-colour frame from its FITS header.
 */
package org.torretix.fitsSwt.util;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.List;

public class FitUtil {

    /**
     * Header keys that may hold the pattern, in the order they are looked up.
     */
    public static final List<String> BAYER_KEYS = List.of("BAYERPAT", "COLORTYP");

    private static final List<String> PATTERNS = List.of("RGGB", "BGGR", "GRBG", "GBRG");

    /**
     * The first of BAYER_KEYS present in the header, trimmed and upper-cased, or null.
     */
    public static String getBayer(FitsHeaderInfo fitsHeaderInfo) {
        for (String key : BAYER_KEYS) {
            String value = fitsHeaderInfo.getString(key);
            if (value != null) {
                return value.trim().toUpperCase();
            }
        }
        return null;
    }

    /**
     * True only for one of the four 2x2 patterns that can be debayered.
     */
    public static boolean hasBayer(FitsHeaderInfo fitsHeaderInfo) {
        String bayer = getBayer(fitsHeaderInfo);
        return bayer != null && PATTERNS.contains(bayer);
    }
}
