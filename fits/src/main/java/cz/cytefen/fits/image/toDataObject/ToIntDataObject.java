/*
 * Encodes image samples as 32-bit ints that spread valuesRange over the whole int range. Reshapes
 * them into a [height][width] or [depth][height][width] array, and returns the offset and scale
 * that decode them.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public class ToIntDataObject implements ToDataObject {

	@Override
	public EncodedImageData getDataObject(ImageRawData imageRawData) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        
        double minValue = imageRawData.valuesRange.getFrom();
        double maxValue = imageRawData.valuesRange.getTo();
        
        // Extremal values for int: -2147483648 to 2147483647
        double bScale;
        
        double range = maxValue - minValue;
        // A flat range keeps scale 1, so a value equal to the minimum encodes to
        // Integer.MIN_VALUE.
        if (range == 0) {
            bScale = 1; // Avoid division by zero
        } else {
            // There are 4294967295 steps between the int limits, so range 0..4294967295 gives
            // scale 1.
            bScale = range / (Integer.MAX_VALUE - (double) Integer.MIN_VALUE);
        }
        
        // The offset places the range minimum at Integer.MIN_VALUE. With scale 1 and minimum 0,
        // bzero is 2147483648, so value 0 encodes to -2147483648.
        double bZero = minValue - (Integer.MIN_VALUE * bScale);
        
        // Create int array
        int[] intData = new int[imageRawData.data.length];
        
        for (int i = 0; i < imageRawData.data.length; i++) {
            double value = imageRawData.data[i];
            // Apply: fitsValue = bZero + bScale * intValue
            // So: intValue = (value - bZero) / bScale
            double intValue = (value - bZero) / bScale;
            // Clamp to int range
            intValue = Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, intValue));
            intData[i] = (int) Math.round(intValue);
        }
        
        Object data;
        // Sample [z][y][x] comes from flat index z*width*height + y*width + x.
        if (depth == 1) {
            // 2D array
            int[][] data2d = new int[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data2d[y][x] = intData[y * width + x];
                }
            }
            data = data2d;
        } else {
            // 3D array, source planes are stored one after another
            int[][][] data3d = new int[depth][height][width];
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int srcIndex = z * (width * height) + y * width + x;
                        data3d[z][y][x] = intData[srcIndex];
                    }
                }
            }
            data = data3d;
        }
        return new EncodedImageData(data, bZero, bScale);
	}

}
