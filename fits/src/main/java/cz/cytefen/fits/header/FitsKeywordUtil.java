/*
 * FITS header access shortcuts: whether a keyword exists, and its value as int or double. A
 * missing keyword, or a value of the wrong kind, raises InconsistentFitsException, so callers
 * test existsKey first for optional keywords.
 */
package cz.cytefen.fits.header;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

public class FitsKeywordUtil {

    public static boolean existsKey(String key, Header header) {
        return header.containsKey(key);
    }

    public static int intValue(String key, Header header) {
        String value = value(key, header);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new InconsistentFitsException("Keyword " + key + " is not an integer: " + value);
        }
    }

    public static double doubleValue(String key, Header header) {
        String value = value(key, header);
        try {
            // FITS allows D as the exponent letter, as in 1.5D3
            return Double.parseDouble(value.replace('D', 'E').replace('d', 'e'));
        } catch (NumberFormatException e) {
            throw new InconsistentFitsException("Keyword " + key + " is not a number: " + value);
        }
    }

    private static String value(String key, Header header) {
        HeaderCard card = header.findCard(key);
        if (card == null || card.getValue() == null) {
            throw new InconsistentFitsException("Keyword " + key + " is missing in FITS header");
        }
        return card.getValue().trim();
    }
}
