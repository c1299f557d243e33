/*
 * Shows the exposure time in seconds from EXPTIME, falling back to EXPOSURE.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.Locale;

public class ExposureHeadForm extends AbstractHeadForm {
    @Override
    public String format(FitsHeaderInfo info) {
        String exp = get(info, "EXPTIME");
        if (exp == null) exp = get(info, "EXPOSURE");
        if (exp == null) return null;
        try {
            double val = Double.parseDouble(exp);
            // Near-whole values print as integers and others with four significant digits:
            // 30.0000001 gives 30s and 0.0123456 gives 0.01235s. Unparsable text is shown as it
            // stands with s appended.
            if (Math.abs(val - Math.round(val)) < 1e-6) return Math.round(val) + "s";
            return String.format(Locale.US, "%.4gs", val);
        } catch (Exception e) {
            return exp + "s";
        }
    }
}
