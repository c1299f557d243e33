/*
 * Parses FITS header text (80-character cards, one after another or one per line, as kept in a
 * TIFF ImageDescription) into header items, and adds COMMENT and HISTORY cards to a nom.tam
 * header. Card parsing is done by nom.tam's HeaderCard.
 */
package cz.cytefen.fits.util;

import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

public class FitsHeaderParserUtil {

    /**
     * Lines that are blank or not legal cards are skipped; END stops the parsing.
     */
    public static List<FitsHeaderItem> getHeaderValuesComments(String fitsHeader) {
        List<String> lines = new ArrayList<>();
        if (fitsHeader.contains("\n")) {
            lines.addAll(List.of(fitsHeader.split("\r?\n")));
        } else {
            for (int i = 0; i < fitsHeader.length(); i += HeaderCard.FITS_HEADER_CARD_SIZE) {
                lines.add(fitsHeader.substring(i, Math.min(fitsHeader.length(), i + HeaderCard.FITS_HEADER_CARD_SIZE)));
            }
        }
        List<FitsHeaderItem> items = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            HeaderCard card;
            try {
                card = HeaderCard.create(line);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if ("END".equals(card.getKey())) {
                break;
            }
            items.add(new FitsHeaderItem(card.getKey(), card.getValue(), card.getComment()));
        }
        return items;
    }

    /**
     * Long text is split over several COMMENT cards; null adds an empty one.
     */
    public static void addComment(Header header, String text) {
        header.insertComment(text == null ? "" : text);
    }

    public static void addHistory(Header header, String text) {
        header.insertHistory(text == null ? "" : text);
    }
}
