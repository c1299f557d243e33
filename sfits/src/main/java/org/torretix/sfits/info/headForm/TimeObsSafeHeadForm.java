/*
 * Returns the observation time as bare digits, taken from TIME-OBS or from the part of DATE-OBS
 * after its first T, without checking that it forms a valid time.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class TimeObsSafeHeadForm extends AbstractHeadForm {
    @Override
    public String format(FitsHeaderInfo info) {
        String time = info.getString("TIME-OBS", null);
        if (time == null) {
            String dateObs = info.getString("DATE-OBS", null);
            if (dateObs != null && dateObs.contains("T")) {
                time = dateObs.split("T")[1];
            }
        }
        if (time == null) return null;
        // Remove all non-digit characters for "safe" time
        return time.replaceAll("[^0-9]", "");
    }
}
