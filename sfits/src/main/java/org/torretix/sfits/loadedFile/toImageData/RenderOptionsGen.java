/*
 * Builds the ordered list of rendering choices for a loaded image, each pairing a converter to
 * displayable data with a matching statistics source and a layer index. The file suffix picks the
 * path: FITS files consult the NAXIS3 header value and the Bayer pattern, while other files look
 * only at the decoded depth. For FITS, the debayer flag only moves the two debayer entries between
 * the front and the end of the list. The composite flag also decides whether a luminance entry
 * appears at all.
 */
package org.torretix.sfits.loadedFile.toImageData;

import cz.cytefen.file.PathUtil;
import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.ArrayList;
import java.util.List;

import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.sfits.Constants;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.loadedFile.toImageStatis.CfaDebayerToLuminanceStatis;
import org.torretix.sfits.loadedFile.toImageStatis.CfaDebayerToRGBStatis;
import org.torretix.sfits.loadedFile.toImageStatis.CompositeRGBToLuminanceStatis;
import org.torretix.sfits.loadedFile.toImageStatis.CompositeRGBToRGBStatis;
import org.torretix.sfits.loadedFile.toImageStatis.LayerToImageStatis;
import org.torretix.sfits.util.ImageSuffixesUtil;
import org.torretix.toImageData.CfaDebayerToLuminanceData;
import org.torretix.toImageData.CfaDebayerToRGBData;
import org.torretix.toImageData.CompositeRGBToLuminanceData;
import org.torretix.toImageData.CompositeRGBToRGBData;
import org.torretix.toImageData.LayerToImageData;

public class RenderOptionsGen {
    public static List<ToStackedImageData> getOptions(LoadedFile loadedFile, FitsHeaderInfo fitsHeaderInfo,
            boolean defaultDebayer, boolean defaultRGBComp) {
        // The suffix is lowercased before lookup, so the FITS suffix set must hold lowercase
        // entries to match.
        String suffix = PathUtil.getSuffixOrEmpty(loadedFile.getPath().getAbsolutePath());
        if (ImageSuffixesUtil.getFitsSuffixes().contains(suffix.toLowerCase())) {
            return getOptionsForFits(loadedFile, fitsHeaderInfo, defaultDebayer, defaultRGBComp);
        }
        return getOptionsForCommon(loadedFile, fitsHeaderInfo, defaultDebayer, defaultRGBComp);

    }
    
    private static List<ToStackedImageData> getOptionsForCommon(LoadedFile loadedFile, FitsHeaderInfo fitsHeaderInfo,
            boolean defaultDebayer, boolean defaultRGBComp) {
        // Depth 3 is treated as RGB: the composite entry comes first with layer -1, then one entry
        // per channel. Any other depth yields a single layer-0 entry, so further planes are not
        // offered.
        if (loadedFile.getImageRawData().widthHeightDepth.depth == 3) {
            List<ToStackedImageData> list = new ArrayList<>();
            list.add(new ToStackedImageData(new CompositeRGBToRGBData(), new CompositeRGBToRGBStatis(), -1));
            list.add(new ToStackedImageData(new LayerToImageData(0, true), new LayerToImageStatis(0), 0));
            list.add(new ToStackedImageData(new LayerToImageData(1, true), new LayerToImageStatis(1), 1));
            list.add(new ToStackedImageData(new LayerToImageData(2, true), new LayerToImageStatis(2), 2));
            return list;
        } else {
            List<ToStackedImageData> list = new ArrayList<>();
            list.add(new ToStackedImageData(new LayerToImageData(0), new LayerToImageStatis(0), 0));
            return list;
        }
    }

    public static List<ToStackedImageData> getOptionsForFits(LoadedFile loadedFile, FitsHeaderInfo fitsHeaderInfo,
            boolean defaultDebayer, boolean defaultRGBComp) {
        List<ToStackedImageData> list = new ArrayList<>();
        // A missing NAXIS3 defaults to 1, so a plain 2D image follows the mono path.
        int naxis3 = fitsHeaderInfo.getInt("NAXIS3", 1);
        
        // Trace for an RGB cube with defaultRGBComp true: composite RGB, composite luminance,
        // layers 0, 1, 2. With it false: layers 0, 1, 2, then composite RGB, and no luminance
        // entry.
        if (naxis3 == 3 && defaultRGBComp) {
            list.add(new ToStackedImageData(new CompositeRGBToRGBData(), new CompositeRGBToRGBStatis(), -1));
            list.add(new ToStackedImageData(new CompositeRGBToLuminanceData(Constants.LUMINANCE_WEIGHTS),
                    new CompositeRGBToLuminanceStatis(), 0));
        }

        // Debayer entries need a single plane and a Bayer pattern in the header. With the flag
        // true the order is debayer RGB, debayer luminance, mono; with it false the mono entry
        // comes first.
        if (naxis3 == 1 && defaultDebayer && FitUtil.hasBayer(fitsHeaderInfo)) {
            list.add(new ToStackedImageData(new CfaDebayerToRGBData(), new CfaDebayerToRGBStatis(), 0));

            list.add(new ToStackedImageData(new CfaDebayerToLuminanceData(Constants.LUMINANCE_WEIGHTS),
                    new CfaDebayerToLuminanceStatis(), 0));
        }

        if (naxis3 == 1) {
            // mono image
            list.add(new ToStackedImageData(new LayerToImageData(), new LayerToImageStatis(), 0));
        } else {
            // Other depths, such as NAXIS3 4, get one entry per plane with the second
            // LayerToImageData argument false, since only a depth of exactly 3 sets it true. A
            // NAXIS3 of 0 or less adds nothing here and leaves the list empty.
            for (int i = 0; i < naxis3; i++) {
                list.add(new ToStackedImageData(new LayerToImageData(i, naxis3 == 3), new LayerToImageStatis(i), i));
            }
        }

        if (naxis3 == 3 && defaultRGBComp == false) {
            list.add(new ToStackedImageData(new CompositeRGBToRGBData(), new CompositeRGBToRGBStatis(), -1));
        }
        
        if (naxis3 == 1 && defaultDebayer == false && FitUtil.hasBayer(fitsHeaderInfo)) {
            list.add(new ToStackedImageData(new CfaDebayerToRGBData(), new CfaDebayerToRGBStatis(), 0));

            list.add(new ToStackedImageData(new CfaDebayerToLuminanceData(Constants.LUMINANCE_WEIGHTS),
                    new CfaDebayerToLuminanceStatis(), 0));
        }

        return list;
    }

}
