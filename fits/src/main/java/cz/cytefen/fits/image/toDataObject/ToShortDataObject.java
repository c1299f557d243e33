/*
 * Encodes image samples as 16-bit shorts that spread valuesRange over the whole short range.
 * Reshapes them into a [height][width] or [depth][height][width] array, and returns the offset and
 * scale that decode them.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public class ToShortDataObject implements ToDataObject {
	
	@Override
	public EncodedImageData getDataObject(ImageRawData imageRawData) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        
        double minValue = imageRawData.valuesRange.getFrom();
        double maxValue = imageRawData.valuesRange.getTo();
        
        // Extremal values for short: -32768 to 32767
        double bScale;
        
        double range = maxValue - minValue;
        // A flat range keeps scale 1, so a value equal to the minimum encodes to -32768.
        if (range == 0) {
            bScale = 1; // Avoid division by zero
        } else {
            // There are 65535 steps between the short limits, so range 0..65535 gives scale 1, and
            // range 0..131070 gives scale 2.
            bScale = range / (Short.MAX_VALUE - (double) Short.MIN_VALUE);
        }
        
        // The offset places the range minimum at Short.MIN_VALUE. With scale 1 and minimum 0,
        // bzero is 32768, so 0 encodes to -32768 and 65535 to 32767.
        double bZero = minValue - (Short.MIN_VALUE * bScale);
        
        // Create short array
        short[] shortData = new short[imageRawData.data.length];
        
        for (int i = 0; i < imageRawData.data.length; i++) {
            double value = imageRawData.data[i];
            // Apply: fitsValue = bZero + bScale * shortValue
            // So: shortValue = (value - bZero) / bScale
            double shortValue = (value - bZero) / bScale;
            // Clamp to short range
            shortValue = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, shortValue));
            shortData[i] = (short) Math.round(shortValue);
        }
        
        Object data;
        // Sample [z][y][x] comes from flat index z*width*height + y*width + x; for width 4 and
        // height 2, [1][0][3] is read from 8+0+3 = 11.
        if (depth == 1) {
            // 2D array
            short[][] data2d = new short[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data2d[y][x] = shortData[y * width + x];
                }
            }
            data = data2d;
        } else {
            // 3D array, source planes are stored one after another
            short[][][] data3d = new short[depth][height][width];
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int srcIndex = z * (width * height) + y * width + x;
                        data3d[z][y][x] = shortData[srcIndex];
                    }
                }
            }
            data = data3d;
        }
        return new EncodedImageData(data, bZero, bScale);
	}

}
