package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

/**
 * Interface for formatting FITS header fields for display.
 */
public interface HeadForm {
    /**
     * Format the value for display.
     * Return null if the field should not be shown (hide field).
     */
    String format(FitsHeaderInfo info);
}
