/*
 * Joins the observation date and time as yyyy-MM-dd HH:mm:ss.SSS, or gives the date alone when no
 * time is found or the time is unreadable. The date comes from DATE-OBS in eight-digit or
 * six-digit day-first form. The time comes from TIME-OBS, then UT, then the text after a T in
 * DATE-OBS. An unreadable date hides the field.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

public class DateTimeHeadForm extends AbstractHeadForm {
    private static final DateTimeFormatter DATE_IN = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter DATE_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_OUT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    @Override
    public String format(FitsHeaderInfo info) {
        String dateObs = get(info, "DATE-OBS");
        String timeObs = get(info, "TIME-OBS");
        if (dateObs == null) return null;
        try {
            // Extract date part (ignore time part if present)
            String dateDigits = dateObs.replaceAll("[^0-9]", "");
            LocalDate date = null;
            // Only lengths of at least eight or exactly six are accepted; seven digits, or fewer
            // than six, hide the field.
            if (dateDigits.length() >= 8) {
                date = LocalDate.parse(dateDigits.substring(0, 8), DATE_IN);
            } else if (dateDigits.length() == 6) {
                // DDMMYY
                int day = Integer.parseInt(dateDigits.substring(0, 2));
                int month = Integer.parseInt(dateDigits.substring(2, 4));
                int yy = Integer.parseInt(dateDigits.substring(4, 6));
                // Two-digit years pivot at 50: 49 becomes 2049 and 50 becomes 1950.
                int year = yy >= 50 ? 1900 + yy : 2000 + yy;
                // LocalDate.of throws on an impossible day or month, and the outer catch turns
                // that into null.
                date = LocalDate.of(year, month, day);
            } else {
                return null;
            }
            String formattedDate = date.format(DATE_OUT);
            // Try to get time
            String timeRaw = timeObs;
            if (timeRaw == null) timeRaw = get(info, "UT");
            // If no TIME-OBS, try to get from DATE-OBS (if it contains 'T')
            if (timeRaw == null && dateObs.contains("T")) {
                String[] parts = dateObs.split("T", 2);
                if (parts.length > 1) timeRaw = parts[1];
            }
            if (timeRaw == null) return formattedDate;
            try {
                LocalTime time;
                // A colon selects the delimited form; otherwise the digits are read by position as
                // HHmmss followed by a fraction.
                if (timeRaw.contains(":")) {
                    // Parse HH:mm:ss or HH:mm:ss.SSS
                    DateTimeFormatter timeParser = new DateTimeFormatterBuilder()
                        .appendPattern("H:mm:ss")
                        .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
                        .toFormatter();
                    // H also accepts a one-digit hour such as 7:05:00; a trailing zone letter
                    // makes parsing throw, so only the date is returned.
                    time = LocalTime.parse(timeRaw, timeParser);
                } else {
                    // HHMMSSmmm
                    String timeDigits = timeRaw.replaceAll("[^0-9]", "");
                    // Fewer than six digits cannot supply hour, minute and second, so only the
                    // date is shown.
                    if (timeDigits.length() < 6) return formattedDate;
                    int hour = Integer.parseInt(timeDigits.substring(0, 2));
                    int minute = Integer.parseInt(timeDigits.substring(2, 4));
                    int second = Integer.parseInt(timeDigits.substring(4, 6));
                    int nano = 0;
                    if (timeDigits.length() > 6) {
                        String frac = timeDigits.substring(6);
                        if (frac.length() > 9) frac = frac.substring(0, 9);
                        else if (frac.length() < 9) frac = String.format("%-9s", frac).replace(' ', '0');
                        nano = Integer.parseInt(frac);
                    }
                    time = LocalTime.of(hour, minute, second, nano);
                }
                String formattedTime = time.format(TIME_OUT);
                return formattedDate + " " + formattedTime;
            } catch (Exception ignore) {}
            return formattedDate;
        } catch (Exception e) {
            return null;
        }
    }
}
