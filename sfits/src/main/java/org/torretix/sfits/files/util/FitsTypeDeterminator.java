/*
 * Classifies a FITS frame as light, dark, bias, flat or dark flat from its header, and decides
 * whether two headers belong to the same capture series. The type comes first from a frame-type
 * keyword, then from the exposure time, and otherwise defaults to LIGHT. GroupSolver calls both
 * methods when it splits a file list into groups.
 */
package org.torretix.sfits.files.util;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.List;
import java.util.Objects;

import org.torretix.sfits.files.SessionFile.SessionFileType;

public class FitsTypeDeterminator {

    /**
     * hasSameSeriesMetadata compares these keys as strings. A key missing from both headers counts
     * as a match.
     */
    private static final List<String> SERIES_KEYS = List.of(
            "IMAGETYP",
            "FRAME",
            "FRAMETYPE",
            "IMGTYPE",
            "OBJECT",
            "FILTER",
            "FILTERID",
            "GAIN",
            "OFFSET",
            "BINNING",
            "XBINNING",
            "YBINNING",
            "CCDXBIN",
            "CCDYBIN",
            "INSTRUME",
            "CAMERA",
            "DETECTOR"
    );

    public static SessionFileType determineFileType(FitsHeaderInfo header) {
        // 1. Try explicit metadata
        String type = firstNonNull(
            header.getString("IMAGETYP"),
            header.getString("FRAMETYPE"),
            header.getString("FRAME"),
            header.getString("IMGTYPE")
        );

        // Only the first non-null keyword is read. If IMAGETYP holds an unrecognised value such as
        // "TEST", FRAMETYPE is never consulted and the exposure fallback decides.
        if (type != null) {
            String normalized = type.trim().toUpperCase();

            // Order matters: "Dark Flat" becomes "DARK FLAT" and yields DARKFLAT here before the
            // plain DARK or FLAT tests see it. A value containing both BIAS and DARK yields BIAS.
            if (normalized.contains("DARKFLAT") ||
                normalized.contains("DARK FLAT") ||
                normalized.contains("FLATDARK")) {
                return SessionFileType.DARKFLAT;
            }

            if (normalized.contains("BIAS")) {
                return SessionFileType.BIAS;
            }

            if (normalized.contains("DARK")) {
                return SessionFileType.DARK;
            }

            if (normalized.contains("FLAT")) {
                return SessionFileType.FLAT;
            }

            if (normalized.contains("LIGHT")) {
                return SessionFileType.LIGHT;
            }

            if (normalized.contains("OBJECT")) {
            	return SessionFileType.LIGHT;
            }
        }

        // 2. Fallback: exposure-based heuristic
        Double exposure = firstNonNull(
                header.getDouble("EXPTIME"),
                header.getDouble("EXPOSURE")
        );

        if (exposure != null) {
            // Exposure alone never yields DARK or FLAT. EXPTIME wins over EXPOSURE; 0.0005 gives
            // BIAS and 30 gives LIGHT.
            if (exposure <= 0.001) { // ~0s / 1ms
                return SessionFileType.BIAS;
            }
            return SessionFileType.LIGHT;
        }

        // 3. Ultimate fallback
        return SessionFileType.LIGHT;
    }

    @SafeVarargs
    private static <T> T firstNonNull(T... values) {
        for (T v : values) {
            if (v != null) return v;
        }
        return null;
    }
    
    /**
     * Returns false if either header is null. Otherwise it returns true only when every series key
     * has equal values in both headers, with two nulls counting as equal.
     */
    public static boolean hasSameSeriesMetadata(FitsHeaderInfo h1, FitsHeaderInfo h2) {
        if (h1 == null || h2 == null) {
            return false;
        }

        for (String key : SERIES_KEYS) {
            String v1 = h1.getString(key);
            String v2 = h2.getString(key);

            if (!Objects.equals(v1, v2)) {
                return false;
            }
        }
        return true;
    }
}
