/*
 * Reads the header cards of the first usable image HDU in a FITS file as keyword, value and
 * comment items.
 */
package cz.cytefen.fits.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;

public class FitsDataUtil {
    
    /**
     * Fetches header values from the FITS file as a list of FitsHeaderItem objects.
     * Reuses FitsUtil.imageHeader(Fits) and getHeaderValues(Header) methods.
     * 
     * @param file FITS file to read
     * @return list of FitsHeaderItem objects containing header keyword-value-comment tuples
     */
    public static List<FitsHeaderItem> fetchHeaderValues(File file) {
        // The Fits object is closed by try-with-resources; any failure, including a file with no
        // image HDU, yields an empty list instead of an exception.
        try (Fits fits = new Fits(file)) {
            return FitsUtil.getHeaderValues(FitsUtil.imageHeader(fits));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
