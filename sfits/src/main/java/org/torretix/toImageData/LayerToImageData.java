/*
 * Shows one plane of the image in greyscale. A plane of an RGB cube is labelled by its colour
 * (Red, Green, Blue), a plane of another cube by its number from 1, and the only plane of a mono
 * image as Greyscale.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.stretch.Stretch;

public class LayerToImageData implements ToImageData {

    private static final String[] COLOURS = { "Red", "Green", "Blue" };

    private final int layer;
    private final String layerDistinguish;

    public LayerToImageData() {
        this.layer = 0;
        this.layerDistinguish = "Greyscale";
    }

    public LayerToImageData(int layer) {
        this(layer, false);
    }

    /**
     * rgbLayer marks a plane of a three-plane RGB image.
     */
    public LayerToImageData(int layer, boolean rgbLayer) {
        this.layer = layer;
        this.layerDistinguish = rgbLayer && layer < COLOURS.length ? COLOURS[layer] : "Layer " + (layer + 1);
    }

    public int getLayer() {
        return layer;
    }

    @Override
    public ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch) {
        return ImageRawSWT.layerToGreyscaleData(imageRawData, flip, layer, stretch);
    }

    @Override
    public String getLayerDistinguish() {
        return layerDistinguish;
    }
}
