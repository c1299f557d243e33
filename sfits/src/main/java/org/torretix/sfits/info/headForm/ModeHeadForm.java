/*
 * Builds a short mode tag from the LOWNOISE and FULLWELL flags and the GAINMODE text, joined by
 * hyphens in that order.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.ArrayList;
import java.util.List;

public class ModeHeadForm extends AbstractHeadForm {
    private boolean isOn(String value) {
        if (value == null) return false;
        value = value.trim().toUpperCase();
        // The comparison ignores case after trimming, so yes or t count as on; any other text,
        // including 0, counts as off.
        return value.equals("1") || value.equals("TRUE") || value.equals("ON") || value.equals("YES") || value.equals("T");
    }
    @Override
    public String format(FitsHeaderInfo info) {
        String ln = isOn(get(info, "LOWNOISE")) ? "LN" : null;
        String fw = isOn(get(info, "FULLWELL")) ? "FW" : null;
        String gm = get(info, "GAINMODE");
        List<String> parts = new ArrayList<>();
        if (ln != null) parts.add(ln);
        if (fw != null) parts.add(fw);
        if (gm != null) parts.add(gm);
        // For example, LOWNOISE T with GAINMODE HCG gives LN-HCG; when no part is present the
        // result is null, which hides the field.
        return parts.isEmpty() ? null : String.join("-", parts);
    }
}
