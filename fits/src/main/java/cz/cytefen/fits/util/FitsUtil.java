/*
 * Locates the image HDU in an opened FITS file and reads geometry, scaling and header cards from
 * nom.tam headers. imageHDU scans HDUs in file order and returns the first plain image with axes
 * or the first compressed image whose header names its axes, turning failures into
 * IllegalArgumentException or InconsistentFitsException. The other methods read single keywords
 * through FitsKeywordUtil or the header directly.
 */
package cz.cytefen.fits.util;

import cz.cytefen.fits.header.FitsKeywordUtil;
import cz.cytefen.fits.header.InconsistentFitsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.ImageHDU;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.Cursor;

public class FitsUtil {

    public static ImageHDU imageHDU(Fits fits) {
        boolean noNaxis = false;
        int i = 0;
        try {
            BasicHDU<?> hdu = null;
            // The scan ends when getHDU returns null; i is post-incremented so HDU 0 is read
            // first.
            while ((hdu = fits.getHDU(i++)) != null) {
                if (hdu instanceof ImageHDU imageHDU) {
                    int []axes = imageHDU.getAxes();
                    // An image HDU without axes is noted but skipped, so a later image HDU can
                    // still be returned; the flag only picks which exception is thrown when none
                    // is found.
                    if (axes == null) noNaxis = true;
                    else return imageHDU;
                } else if (hdu instanceof CompressedImageHDU compressedImageHDU) {
                    Header hdr = compressedImageHDU.getHeader();
                    // A compressed HDU qualifies only when ZNAXIS, ZNAXIS1 and ZNAXIS2 are all
                    // present.
                    if (FitsKeywordUtil.existsKey("ZNAXIS", hdr) && FitsKeywordUtil.existsKey("ZNAXIS1", hdr) && FitsKeywordUtil.existsKey("ZNAXIS2", hdr)) {
                        return compressedImageHDU.asImageHDU();
                    }
                }
            }
        } catch (FitsException e) {
            // A FitsException keeps its cause and the first useful message from its chain; an
            // IOException gets the generic text.
            throw new IllegalArgumentException(FitsErrorUtil.extractUserMessage(e, "Unable to find image hdu in file"), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to find image hdu in file");
        }
        if (noNaxis) throw new InconsistentFitsException("Found image hdu in file but no NAXIS exists");
        throw new IllegalArgumentException("Unable to find image hdu in file");
    }

    public static Header imageHeader(Fits fits) {
        return imageHDU(fits).getHeader();
    }
    
    public static int getAxesCount(ImageHDU imageHDU) {
        return FitsKeywordUtil.intValue("NAXIS", imageHDU.getHeader());
    }

    public static int getBitpix(Header header) {
        return FitsKeywordUtil.intValue("BITPIX", header);
    }
    
    public static Double getBscale(Header header) {
        if (FitsKeywordUtil.existsKey("BSCALE", header)) return FitsKeywordUtil.doubleValue("BSCALE", header);
        // Missing BSCALE gives 1 and missing BZERO gives 0, which leave values unchanged in
        // physical = BZERO + BSCALE * raw.
        return 1d;
    }
    
    public static Double getBzero(Header header) {
        if (FitsKeywordUtil.existsKey("BZERO", header)) return FitsKeywordUtil.doubleValue("BZERO", header);
        return 0d;
    }

    public static int getAxeDim(ImageHDU imageHDU, int axisIndex) {
        // axisIndex is zero-based: 0 reads NAXIS1.
        return FitsKeywordUtil.intValue("NAXIS" + (axisIndex + 1), imageHDU.getHeader());
    }
    
    public static int getAxeDim(Header header, int axisIndex) {
        return FitsKeywordUtil.intValue("NAXIS" + (axisIndex + 1), header);
    }
    
    public static int getAxesCount(Header header) {
        return FitsKeywordUtil.existsKey("ZNAXIS", header) ? FitsKeywordUtil.intValue("ZNAXIS", header) : FitsKeywordUtil.intValue("NAXIS", header);
    }
    
    public static WidthHeightDepth getWidthHeightDepth(ImageHDU hdu) {
        Header header = hdu.getHeader();
        int naxis = header.getIntValue("NAXIS");
        int width = header.getIntValue("NAXIS1");
        // Missing axes count as 1: NAXIS 2 with NAXIS1 640 and NAXIS2 480 gives 640x480x1; axes
        // past the third are ignored.
        int height = naxis >= 2 ? header.getIntValue("NAXIS2") : 1;
        int depth = naxis >= 3 ? header.getIntValue("NAXIS3") : 1;
        return new WidthHeightDepth(width, height, depth);
    }
    
    public static List<FitsHeaderItem> getHeaderValues(ImageHDU hdu) {
        return getHeaderValues(hdu.getHeader());
    }
    
    public static List<FitsHeaderItem> getHeaderValues(Header header) {
        List<FitsHeaderItem> list = new ArrayList<>();
        // Cards are copied in header order.
        Cursor<String, HeaderCard> iterator = header.iterator();
        while (iterator.hasNext()) {
            HeaderCard headerCard = iterator.next();
            list.add(new FitsHeaderItem(headerCard.getKey(), headerCard.getValue(), headerCard.getComment()));
        }
        return list;
    }
}
