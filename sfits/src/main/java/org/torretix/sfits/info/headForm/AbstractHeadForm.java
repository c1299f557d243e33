/*
 * Gives each header formatter one lookup helper that returns null for a missing or blank value, so
 * callers need only a single null check.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

/**
 * Abstract base class for HeadForm implementations.
 */
public abstract class AbstractHeadForm implements HeadForm {
    protected String get(FitsHeaderInfo info, String key) {
        String value = info.getString(key, null);
        return (value == null || value.isBlank()) ? null : value;
    }
}
