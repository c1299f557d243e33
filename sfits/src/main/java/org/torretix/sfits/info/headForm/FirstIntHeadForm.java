/*
 * Shows the first configured header key that reads as an integer, as decimal text.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class FirstIntHeadForm extends AbstractHeadForm {
    private final String[] keys;

    public FirstIntHeadForm(String... keys) {
        this.keys = keys;
    }

    @Override
    public String format(FitsHeaderInfo info) {
        // Keys are tried in constructor order; an empty key list always yields null, which hides
        // the field.
        for (String key : keys) {
            Integer value = info.getInteger(key);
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
