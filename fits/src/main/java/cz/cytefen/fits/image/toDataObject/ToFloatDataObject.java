/*
 * Converts image samples to floats without scaling, then reshapes them into a [height][width]
 * array for one layer or [depth][height][width] for several.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public class ToFloatDataObject implements ToDataObject {

	@Override
	public EncodedImageData getDataObject(ImageRawData imageRawData) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        
        // Convert doubles to floats (no scaling/offset needed)
        float[] floatData = new float[imageRawData.data.length];
        for (int i = 0; i < imageRawData.data.length; i++) {
            // Narrowing to float keeps about seven significant digits; values beyond the float
            // range become infinity and NaN stays NaN.
            floatData[i] = (float) imageRawData.data[i];
        }
        
        Object data;
        // Layer z starts at flat index z*width*height. With width 3 and height 2, sample [1][1][2]
        // is read from 6+3+2 = 11.
        if (depth == 1) {
            // 2D array
            float[][] data2d = new float[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data2d[y][x] = floatData[y * width + x];
                }
            }
            data = data2d;
        } else {
            // 3D array, source planes are stored one after another
            float[][][] data3d = new float[depth][height][width];
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int srcIndex = z * (width * height) + y * width + x;
                        data3d[z][y][x] = floatData[srcIndex];
                    }
                }
            }
            data = data3d;
        }
        
        // For float, we don't use BZERO/BSCALE attributes
        return new EncodedImageData(data, 0.0, 1.0);
	}

}
