/*
 * Renders raw sample planes into SWT ImageData: one plane as 8-bit greyscale or three planes as
 * 24-bit RGB. Each sample goes through the transfer function (a display level 0..1, see Stretch),
 * or, without one, linearly from the value range; the level is then scaled to 0..255. With flip
 * set, the last stored row is drawn at the top.
 */
package org.torretix.fitsSwt;

import cz.cytefen.fits.image.ImageRawData;

import java.util.function.Function;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.torretix.fitsSwt.util.ParallelPartsUtil;

public class ImageRawSWT {

    public static ImageData layerToGreyscaleData(ImageRawData imageRawData, boolean flip, int layer, Function<Double, Double> transfer) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        return greyscaleData(imageRawData.data, layer * width * height, width, height, flip, transfer,
                imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
    }

    /**
     * The plane starts at offset in data.
     */
    public static ImageData greyscaleData(double[] data, int offset, int width, int height, boolean flip,
            Function<Double, Double> transfer, double from, double to) {
        RGB[] greys = new RGB[256];
        for (int i = 0; i < 256; i++) {
            greys[i] = new RGB(i, i, i);
        }
        ImageData imageData = new ImageData(width, height, 8, new PaletteData(greys));
        byte[] bytes = imageData.data;
        int bytesPerLine = imageData.bytesPerLine;
        ParallelPartsUtil.doParallelEvenRows(height, (fromRow, toRow) -> {
            for (int y = fromRow; y < toRow; y++) {
                int src = offset + (flip ? height - 1 - y : y) * width;
                int dst = y * bytesPerLine;
                for (int x = 0; x < width; x++) {
                    bytes[dst + x] = (byte) toLevel(data[src + x], transfer, from, to);
                }
            }
        });
        return imageData;
    }

    /**
     * data holds the R, G and B planes one after another, each width * height samples.
     */
    public static ImageData rgbData(double[] data, int width, int height, boolean flip,
            Function<Double, Double> transfer, double from, double to) {
        ImageData imageData = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
        byte[] bytes = imageData.data;
        int bytesPerLine = imageData.bytesPerLine;
        int size = width * height;
        ParallelPartsUtil.doParallelEvenRows(height, (fromRow, toRow) -> {
            for (int y = fromRow; y < toRow; y++) {
                int src = (flip ? height - 1 - y : y) * width;
                int dst = y * bytesPerLine;
                for (int x = 0; x < width; x++) {
                    bytes[dst + 3 * x] = (byte) toLevel(data[src + x], transfer, from, to);
                    bytes[dst + 3 * x + 1] = (byte) toLevel(data[size + src + x], transfer, from, to);
                    bytes[dst + 3 * x + 2] = (byte) toLevel(data[2 * size + src + x], transfer, from, to);
                }
            }
        });
        return imageData;
    }

    /**
     * Display level 0..255 of a sample; with no transfer, from is 0 and to is 255.
     */
    static int toLevel(double value, Function<Double, Double> transfer, double from, double to) {
        double level = transfer != null ? transfer.apply(value) : (to > from ? (value - from) / (to - from) : 0);
        level = level < 0 ? 0 : (level > 1 ? 1 : level);
        return (int) Math.round(level * 255);
    }
}
