/*
 * Keeps image samples as doubles without scaling and reshapes them into a [height][width] array
 * for one layer or [depth][height][width] for several.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public class ToDoubleDataObject implements ToDataObject {

    @Override
    public EncodedImageData getDataObject(ImageRawData imageRawData) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        double[] flat = imageRawData.data;

        Object data;
        if (depth == 1) {
            double[][] data2d = new double[height][width];
            for (int y = 0; y < height; y++) {
                System.arraycopy(flat, y * width, data2d[y], 0, width);
            }
            data = data2d;
        } else {
            // source planes are stored one after another
            double[][][] data3d = new double[depth][height][width];
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    System.arraycopy(flat, z * width * height + y * width, data3d[z][y], 0, width);
                }
            }
            data = data3d;
        }
        // doubles are stored as they are, so BZERO 0 and BSCALE 1
        return new EncodedImageData(data, 0.0, 1.0);
    }
}
