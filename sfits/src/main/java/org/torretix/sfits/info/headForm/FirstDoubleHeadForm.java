/*
 * Shows the first configured header key that has a numeric value, in the default text form of
 * Double.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class FirstDoubleHeadForm extends AbstractHeadForm {
    private final String[] keys;

    public FirstDoubleHeadForm(String... keys) {
        this.keys = keys;
    }

    @Override
    public String format(FitsHeaderInfo info) {
        // Keys are tried in constructor order; an empty key list always yields null, which hides
        // the field.
        for (String key : keys) {
            Double value = info.getDouble(key);
            if (value != null) {
                try {
                    return String.valueOf(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }
}
