/*
 * Turns a FitsException and its chain of causes into a one-line message for display, or returns a
 * supplied default.
 */
package cz.cytefen.fits.util;

import nom.tam.fits.FitsException;

public final class FitsErrorUtil {

    private FitsErrorUtil() {
    }

    /**
     * Extracts a concise, user-facing message from a FitsException, walking the
     * cause chain. Returns the first line of the first useful message; falls back
     * to {@code defaultMessage} when no useful message is found.
     */
    public static String extractUserMessage(FitsException e, String defaultMessage) {
        if (e == null) {
            return defaultMessage;
        }
        if (isUseful(e.getMessage())) {
            return firstLine(e.getMessage());
        }
        Throwable cause = e.getCause();
        // Causes are walked outward; the first message that is neither null nor blank wins, so a
        // wrapper's own text beats its cause's.
        while (cause != null) {
            if (isUseful(cause.getMessage())) {
                return firstLine(cause.getMessage());
            }
            cause = cause.getCause();
        }
        return defaultMessage;
    }

    private static boolean isUseful(String msg) {
        return msg != null && !msg.isBlank();
    }

    private static String firstLine(String msg) {
        int newlineIndex = msg.indexOf('\n');
        if (newlineIndex == -1) {
            return msg.trim();
        }
        // Only text before the first newline is kept, and trimming also drops a carriage return
        // that precedes that newline.
        return msg.substring(0, newlineIndex).trim();
    }
}
