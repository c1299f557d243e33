/*
 * Reads values from a loaded image's FITS header.
 */
package org.torretix.sfits.util;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.image.ValuesRange;

public class FHeaderUtil {

    /**
     * The camera's largest ADU value from the MAXADU keyword, e.g. 4095 for a 12-bit sensor, which
     * the statistics use as the last histogram bin. Null when the keyword is absent or the value
     * does not fit the histogram of the data's sample type (256 bins for bytes, 65536 otherwise).
     */
    public static Integer getMaxAdu(ImageRawData imageRawData) {
        Integer maxAdu = imageRawData.fitsHeaderInfo.getInteger("MAXADU");
        int bins = imageRawData.valuesRange.getType() == ValuesRange.Type.BYTE ? 256 : 65536;
        if (maxAdu == null || maxAdu < 1 || maxAdu >= bins) {
            return null;
        }
        return maxAdu;
    }
}
