/*
 * Shows a single-plane CFA (Bayer) frame as greyscale luminance: each pixel is debayered as in
 * CfaDebayerToRGBData and its R, G and B are merged with the given weights.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.fitsSwt.LuminanceWeights;
import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.fitsSwt.util.ParallelPartsUtil;
import org.torretix.sfits.util.RawImageOperations;
import org.torretix.stretch.Stretch;

/**
 * Debayering and weighting happen in one pass per pixel, so no three-plane array is built as in
 * the RGB view.
 */
public class CfaDebayerToLuminanceData implements ToImageData {

    /**
     * The three weights are read again at each toLuminance call.
     */
    private final LuminanceWeights luminanceWeights;

    public CfaDebayerToLuminanceData(LuminanceWeights luminanceWeights) {
        this.luminanceWeights = luminanceWeights;
    }

    @Override
    public ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        // The Bayer pattern is read from the header by FitUtil.getBayer and turned into row and
        // column offsets in toLuminance.
        double[] luminance = toLuminance(imageRawData.data, width, height, FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        // The luminance is handed over as one plane starting at offset 0, with the image's value
        // range for the stretch.
        return ImageRawSWT.greyscaleData(luminance, 0, width, height, flip, stretch,
                imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
    }

    /**
     * Output index is y * width + x, row by row like the input. For example, weights 0.3, 0.6 and
     * 0.1 on a pixel with r 100, g 200 and b 50 give 30 + 120 + 5 = 155.
     */
    double[] toLuminance(double[] data, int width, int height, String bayerPattern) {
        double wRed = luminanceWeights.getRWeight();
        double wGreen = luminanceWeights.getGWeight();
        double wBlue = luminanceWeights.getBWeight();
        double[] luminance = new double[width * height];
        RawImageOperations.BayerOffsets offsets = RawImageOperations.getBayerOffsets(bayerPattern);
        // ParallelPartsUtil splits the height into row ranges, and each range is debayered by
        // debayerGeneric with the pattern's offsets. The callback stores the weighted sum of the
        // pixel's R, G and B at its index.
        ParallelPartsUtil.doParallelEvenRows(height, (fromRow, toRow) ->
            RawImageOperations.debayerGeneric(data, width, height, offsets.rowOffset(), offsets.colOffset(), fromRow, toRow,
                    (x, y, c) -> luminance[y * width + x] = wRed * c.r + wGreen * c.g + wBlue * c.b));
        return luminance;
    }

    @Override
    public String getLayerDistinguish() {
        return "Debayered Luminance";
    }
}
