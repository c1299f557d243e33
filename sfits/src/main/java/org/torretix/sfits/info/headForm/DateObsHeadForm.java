/*
 * Reduces DATE-OBS to a yyyy-MM-dd calendar date, and hides the field when the value is missing or
 * cannot be read.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class DateObsHeadForm extends AbstractHeadForm {
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    @Override
    public String format(FitsHeaderInfo info) {
        String date = get(info, "DATE-OBS");
        if (date == null) return null;
        try {
            // Only digits are kept and the first eight are read as yyyyMMdd, so any time digits
            // after them are ignored; fewer than eight digits throw, which gives null.
            String digits = date.replaceAll("[^0-9]", "");
            LocalDate d = LocalDate.parse(digits.substring(0, 8), IN);
            return d.format(OUT);
        } catch (Exception e) {
            return null;
        }
    }
}
