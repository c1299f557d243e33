/*
 * Shows an RGB cube as one greyscale luminance plane, the planes weighted by the given weights.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.fitsSwt.FitsImageConverter;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.fitsSwt.LuminanceWeights;
import org.torretix.stretch.Stretch;

/**
 * Unlike the debayered luminance, the three planes already exist, so the weighted merge is left to
 * FitsImageConverter.toLuminanceArray.
 */
public class CompositeRGBToLuminanceData implements ToImageData {

    private final LuminanceWeights luminanceWeights;

    public CompositeRGBToLuminanceData(LuminanceWeights luminanceWeights) {
        this.luminanceWeights = luminanceWeights;
    }

    @Override
    public ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        // The same from..to goes to the merge and to greyscaleData, so the luminance plane is
        // stretched against the cube's value range.
        double from = imageRawData.valuesRange.getFrom();
        double to = imageRawData.valuesRange.getTo();
        double[] luminance = FitsImageConverter.toLuminanceArray(imageRawData.data, width, height, from, to,
                luminanceWeights.getRWeight(), luminanceWeights.getGWeight(), luminanceWeights.getBWeight());
        // The merged result is a single plane, read from offset 0.
        return ImageRawSWT.greyscaleData(luminance, 0, width, height, flip, stretch, from, to);
    }

    @Override
    public String getLayerDistinguish() {
        return "RGB Luminance";
    }
}
