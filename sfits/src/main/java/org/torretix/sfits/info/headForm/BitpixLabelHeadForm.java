/*
 * Turns the numeric BITPIX header value into a readable sample-type label, and hides the field
 * when the value is absent, blank or not an integer.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class BitpixLabelHeadForm extends AbstractHeadForm {
    @Override
    public String format(FitsHeaderInfo info) {
        String value = info.getString("BITPIX", null);
        if (value == null || value.isBlank()) return null;
        try {
            // In FITS, negative BITPIX codes mark floating-point data and positive codes mark
            // integer data.
            int bitpix = Integer.parseInt(value.trim());
            switch (bitpix) {
                case 8: return "8-bit unsigned integer";
                case 16: return "16-bit signed integer";
                case 32: return "32-bit signed integer";
                case 64: return "64-bit signed integer";
                case -32: return "32-bit floating point";
                case -64: return "64-bit floating point";
                // Other integers are still shown; for example, 12 gives Unknown (12).
                default: return "Unknown (" + bitpix + ")";
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
