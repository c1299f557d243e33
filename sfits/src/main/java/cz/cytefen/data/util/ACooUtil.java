/*
 * Parses angle text in the forms INDI sends: decimal ("-20.55") or sexagesimal with ':' or
 * spaces or d/h/m/s/°/'/" separators ("-20:33:00", "20 07 22.8", "12h30m45s").
 */
package cz.cytefen.data.util;

public class ACooUtil {

    public static double parseDegreesFormats(String text) {
        String s = text.trim();
        boolean negative = s.startsWith("-");
        if (negative || s.startsWith("+")) {
            s = s.substring(1).trim();
        }
        String[] parts = s.split("[:\\s°'\"dhms]+");
        if (parts.length == 0 || parts.length > 3 || parts[0].isEmpty()) {
            throw new NumberFormatException("Not an angle: " + text);
        }
        double value = 0;
        double divisor = 1;
        for (String part : parts) {
            value += Double.parseDouble(part) / divisor;
            divisor *= 60;
        }
        return negative ? -value : value;
    }
}
