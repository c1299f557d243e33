/*
 * Recognises FITS files by extension and crops a FITS image to a rectangle, writing the result to
 * another file. cropFit loads the image, cuts the same rectangle out of every layer, rebuilds the
 * header without WCS keywords and saves with the loaded value type.
 */
package cz.cytefen.fits.util;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.image.ImageRawDataIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FitsFilesUtil {
    public final static List<String> SUPPORTED_READ_EXTENSIONS =
            Arrays.asList(
                    ".fit",
                    ".fits",
                    ".fz"
            );

    public static boolean isSupportedFile(File file) {
        String name = file.getName().toLowerCase();
        // The name is lower-cased first, so IMAGE.FITS is accepted; files ending in .fz are
        // accepted as well.
        return SUPPORTED_READ_EXTENSIONS.stream().anyMatch(name::endsWith);
    }
    
    public static void cropFit(String inputPath, String outputPath, int leftX, int topY, int width, int height) throws IOException {
        ImageRawData imageRawData = ImageRawDataIO.getImageRawData(inputPath);
        
        int depth = imageRawData.widthHeightDepth.depth;
        double[] output = null;
        // When flip is set, topY is passed to getAreaData as a bottom coordinate and converted
        // there to a stored row.
        boolean flip = imageRawData.fitsHeaderInfo.isArrayFlip();
        if (depth == 1) {
            double []data = imageRawData.data;
            output = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, leftX, topY, width, height, flip);
        } else {
            double [][]croppedLayers = new double[depth][];
            for (int i = 0; i < depth; i++) {
                croppedLayers[i] = ArrayImageUtil.getAreaData(imageRawData.getData(i), imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, leftX, topY, width, height, flip);
            }
            // Cropped layers are joined in layer order, keeping the layer-after-layer layout at
            // the new width and height.
            output = ArrayImageUtil.concat(croppedLayers);
        }
        imageRawData.data = output;
        imageRawData.widthHeightDepth = new WidthHeightDepth(width, height, depth);
        FitsHeaderInfo fitsHeaderInfo = imageRawData.fitsHeaderInfo;
        // The items are copied before WCS removal, so the list held by the loaded image is not
        // edited.
        List<FitsHeaderItem> items = new ArrayList<>(fitsHeaderInfo.items);
        FitsWcsUtil.removeWcs(items);
        ImageRawData imageRawDataCropped = new ImageRawData(imageRawData.data, imageRawData.widthHeightDepth, imageRawData.valuesRange, new FitsHeaderInfo(items));
        FitsImageData.saveImageRawData(outputPath, imageRawDataCropped, imageRawDataCropped.valuesRange.getType());
    }
}
