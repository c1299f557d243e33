/*
 * Formats pixel binning, preferring BINNING over XBINNING and YBINNING, and returns null for
 * unbinned 1x1 so the field is hidden.
 */
package org.torretix.sfits.info.headForm;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class BinHeadForm extends AbstractHeadForm {
    @Override
    public String format(FitsHeaderInfo info) {
        String binning = get(info, "BINNING");
        String xbin = get(info, "XBINNING");
        String ybin = get(info, "YBINNING");
        if (binning != null && !binning.equals("1x1")) return binning;
        // Both axes are needed; for example, XBINNING 2 and YBINNING 1 give 2x1.
        if (xbin != null && ybin != null && !(xbin.equals("1") && ybin.equals("1"))) return xbin + "x" + ybin;
        return null;
    }
}
