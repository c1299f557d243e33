/*
 * Shows the gain, with the offset appended when both are present, as g=..., o=...; an offset
 * without a gain hides the field.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.Locale;

public class GainOffsetHeadForm extends AbstractHeadForm {
    private String format(String val) {
        try {
            double d = Double.parseDouble(val);
            // Whole numbers lose their decimals and other values keep four significant digits:
            // 120.0 gives 120 and 1.23456 gives 1.235. Non-numeric text passes through unchanged.
            if (Math.abs(d - Math.round(d)) < 1e-6) return String.valueOf(Math.round(d));
            return String.format(Locale.US, "%.4g", d);
        } catch (Exception e) {
            return val;
        }
    }
    @Override
    public String format(FitsHeaderInfo info) {
        String gain = get(info, "GAIN");
        String offset = get(info, "OFFSET");
        if (gain != null && offset != null) return "g=" + format(gain) + ", o=" + format(offset);
        if (gain != null) return "g=" + format(gain);
        return null;
    }
}
