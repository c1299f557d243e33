/*
 * Shows the raw text of the first configured key whose value is present and not blank, trying keys
 * in constructor order, or gives null when none qualifies.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class FirstStringHeadForm extends AbstractHeadForm {
    private final String[] keys;

    public FirstStringHeadForm(String... keys) {
        this.keys = keys;
    }

    @Override
    public String format(FitsHeaderInfo info) {
        for (String key : keys) {
            String value = info.getString(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }
}
