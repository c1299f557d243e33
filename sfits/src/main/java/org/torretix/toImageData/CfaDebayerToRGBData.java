/*
 * Shows a single-plane CFA (Bayer) frame as a colour image: every pixel gets its missing channels
 * interpolated from its neighbours by RawImageOperations, using the header's Bayer pattern in the
 * stored row order, and the result is then drawn (flipped if asked) through the stretch.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.fitsSwt.util.ParallelPartsUtil;
import org.torretix.sfits.util.RawImageOperations;
import org.torretix.stretch.Stretch;

public class CfaDebayerToRGBData implements ToImageData {

    @Override
    public ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int size = width * height;
        double[] rgb = new double[3 * size];
        RawImageOperations.BayerOffsets offsets = RawImageOperations.getBayerOffsets(FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        ParallelPartsUtil.doParallelEvenRows(height, (fromRow, toRow) ->
            RawImageOperations.debayerGeneric(imageRawData.data, width, height, offsets.rowOffset(), offsets.colOffset(), fromRow, toRow,
                    (x, y, c) -> {
                        int i = y * width + x;
                        rgb[i] = c.r;
                        rgb[size + i] = c.g;
                        rgb[2 * size + i] = c.b;
                    }));
        return ImageRawSWT.rgbData(rgb, width, height, flip, stretch, imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
    }

    @Override
    public String getLayerDistinguish() {
        return "Debayered RGB";
    }
}
