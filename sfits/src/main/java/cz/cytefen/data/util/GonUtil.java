/*
 * Formats an angle (or hours) as sexagesimal text D:MM:SS.S, e.g. -20.55 gives "-20:33:00.0".
 */
package cz.cytefen.data.util;

import java.util.Locale;

public class GonUtil {

    public static String formatDegrees(double value) {
        long tenths = Math.round(Math.abs(value) * 36000);
        long degrees = tenths / 36000;
        long minutes = (tenths / 600) % 60;
        double seconds = (tenths % 600) / 10.0;
        return String.format(Locale.US, "%s%d:%02d:%04.1f", value < 0 ? "-" : "", degrees, minutes, seconds);
    }
}
