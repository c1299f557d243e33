/*
 * Formats the observation time as HH:mm:ss.SSS from TIME-OBS, or, when TIME-OBS is missing, from
 * the text after the first T in DATE-OBS. Unreadable input hides the field.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class TimeObsHeadForm extends AbstractHeadForm {
    private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("HHmmssSSS");
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    @Override
    public String format(FitsHeaderInfo info) {
        String time = info.getString("TIME-OBS", null);
        if (time == null) {
            // Try to extract time from DATE-OBS if it contains 'T'
            String dateObs = info.getString("DATE-OBS", null);
            if (dateObs != null && dateObs.contains("T")) {
                time = dateObs.split("T")[1];
            }
        }
        if (time == null) return null;
        try {
            String digits = time.replaceAll("[^0-9]", "");
            // The digits must number exactly nine, HHmmss plus milliseconds: 22:10:05.123 becomes
            // 221005123 and prints as 22:10:05.123, whereas 22:10:05 has only six digits, fails
            // and hides the field.
            LocalTime t = LocalTime.parse(digits, IN);
            return t.format(OUT);
        } catch (Exception e) {
            return null;
        }
    }
}
