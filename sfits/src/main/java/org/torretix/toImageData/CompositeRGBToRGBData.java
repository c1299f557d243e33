/*
 * Shows the three planes of an RGB cube as one colour image, all planes through the same stretch.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.stretch.Stretch;

public class CompositeRGBToRGBData implements ToImageData {

    @Override
    public ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch) {
        return ImageRawSWT.rgbData(imageRawData.data, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height,
                flip, stretch, imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
    }

    @Override
    public String getLayerDistinguish() {
        return "RGB";
    }
}
