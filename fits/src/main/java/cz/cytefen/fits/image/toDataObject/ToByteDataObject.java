/*
 * Encodes image samples as bytes that spread valuesRange linearly over 0..255. Reshapes them into
 * a [height][width] array for one layer or [depth][height][width] for several, and returns the
 * offset and scale that decode them.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public class ToByteDataObject implements ToDataObject {
	@Override
	public EncodedImageData getDataObject(ImageRawData imageRawData) {
        int width = imageRawData.widthHeightDepth.width;
        int height = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        
        double minValue = imageRawData.valuesRange.getFrom();
        double maxValue = imageRawData.valuesRange.getTo();
        
        // Extremal values for byte: 0 to 255
        double bScale;
        
        double range = maxValue - minValue;
        // A flat range keeps scale 1, so a value equal to the minimum encodes to 0.
        if (range == 0) {
            bScale = 1; // Avoid division by zero
        } else {
            // The range is spread over 255 steps. For range 0..510 the scale is 2, so a value of
            // 100 encodes to 50.
            bScale = range / (255 - 0);
        }
        
        // Level 0 is the lowest, so the offset is simply the range minimum.
        double bZero = minValue - (0 * bScale);
        
        // Create byte array
        byte[] byteData = new byte[imageRawData.data.length];
        
        // Values outside valuesRange clamp to 0 or 255, while NaN passes through Math.max and
        // Math.min and rounds to 0.
        for (int i = 0; i < imageRawData.data.length; i++) {
            double value = imageRawData.data[i];
            // Apply: fitsValue = bZero + bScale * byteValue
            // So: byteValue = (value - bZero) / bScale
            double byteValue = (value - bZero) / bScale;
            // Clamp to byte range
            byteValue = Math.max(0.0, Math.min(255.0, byteValue));
            // Levels above 127 become negative Java bytes, but the low 8 bits still hold the
            // 0..255 level; 200 is stored as -56.
            byteData[i] = (byte) Math.round(byteValue);
        }
        
        Object data;
        // Sample [z][y][x] comes from flat index z*width*height + y*width + x.
        if (depth == 1) {
            // 2D array
            byte[][] data2d = new byte[height][width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    data2d[y][x] = byteData[y * width + x];
                }
            }
            data = data2d;
        } else {
            // 3D array, source planes are stored one after another
            byte[][][] data3d = new byte[depth][height][width];
            for (int z = 0; z < depth; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int srcIndex = z * (width * height) + y * width + x;
                        data3d[z][y][x] = byteData[srcIndex];
                    }
                }
            }
            data = data3d;
        }
        return new EncodedImageData(data, bZero, bScale);
	}

}
