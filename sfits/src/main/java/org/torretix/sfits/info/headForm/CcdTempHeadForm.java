/*
 * Shows the sensor temperature in degrees Celsius, taken from CCD-TEMP or one of three alternative
 * keys and rounded to one decimal place.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CcdTempHeadForm extends AbstractHeadForm {
    @Override
    public String format(FitsHeaderInfo info) {
        Double val = info.getDouble("CCD-TEMP", info.getDouble("CCDTEMP", info.getDouble("DETECTOR-TEMP", info.getDouble("SENSOR-TEMP"))));
        if (val == null) return null;
        try {
            BigDecimal bd = new BigDecimal(val);
            bd = bd.setScale(1, RoundingMode.HALF_UP);
            // For example, -9.96 rounds half-up to -10.0, and stripping zeros and printing plainly
            // then gives -10℃.
            bd = bd.stripTrailingZeros();
            return bd.toPlainString() + "℃";
        } catch (Exception e) {
            // A NaN or infinite value makes the BigDecimal constructor throw, so the raw header
            // text is shown instead.
            return info.getString("CCD-TEMP", info.getString("CCDTEMP", info.getString("DETECTOR-TEMP", info.getString("SENSOR-TEMP"))));
        }
    }
}
