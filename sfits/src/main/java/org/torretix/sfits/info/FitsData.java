/*
 * Holds a FITS header summary, the image width, height and depth, and a layerDistinguish string.
 * All three are fixed at construction and exposed only through getters, so they cannot be replaced
 * afterwards.
 */
package org.torretix.sfits.info;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.WidthHeightDepth;

public class FitsData {
    private FitsHeaderInfo fitsHeaderInfo;
    private WidthHeightDepth widthHeightDepth;
    private String layerDistinguish;
    public FitsData(FitsHeaderInfo fitsHeaderInfo, WidthHeightDepth widthHeightDepth, String layerDistinguish) {
        this.fitsHeaderInfo = fitsHeaderInfo;
        this.widthHeightDepth = widthHeightDepth;
        this.layerDistinguish = layerDistinguish;
    }
    /**
     * Named in record style, without the get prefix used by the other two accessors.
     */
    public FitsHeaderInfo fitsHeaderInfo() {
        return fitsHeaderInfo;
    }
    public WidthHeightDepth getWidthHeightDepth() {
        return widthHeightDepth;
    }
    public String getLayerDistinguish() {
        return layerDistinguish;
    }
}
