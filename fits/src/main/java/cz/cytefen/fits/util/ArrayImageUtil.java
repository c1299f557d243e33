/*
 * Converts and slices image data held as one flat double array in which layers follow one another
 * and each layer is stored row by row, so the sample at column x, row y of layer L sits at
 * L*width*height + y*width + x. Methods turn that layout into per-layer 2D arrays or a 3D array
 * and back, flip row order, read single values or odd-sized windows, copy rectangular areas out,
 * and join arrays end to end. Every method is static and keeps no state; flipped variants read row
 * height-1-y in place of row y.
 */
package cz.cytefen.fits.util;

import cz.cytefen.fits.image.RawImageSelection;

public class ArrayImageUtil {
    
    /**
     * Flips the array vertically (turns upside down).
     * Each row i becomes row (height-1-i) in the flipped array.
     * 
     * @param data 1D array containing the image data (width * height * layersNumber elements)
     * @param width width of the image
     * @param height height of the image
     * @param layersNumber number of layers in the data
     * @return new 1D array with flipped rows for each layer
     */
    public static double[] flipRows(double[] data, int width, int height, int layersNumber) {
        int imageSize = width * height;
        // The length must match exactly, so extra or missing samples are rejected before anything
        // is copied; a 4x3 image with 3 layers passes only with length 36.
        if (data.length != imageSize * layersNumber) {
            throw new IllegalArgumentException("Data length must equal width * height * layersNumber");
        }
        double[] result = new double[data.length];
        
        // Process each layer independently
        for (int layer = 0; layer < layersNumber; layer++) {
            int layerOffset = layer * imageSize;
            
            // For this layer, flip all rows
            for (int y = 0; y < height; y++) {
                int srcY = height - 1 - y;  // source row index (flipped)
                int srcPos = layerOffset + srcY * width;
                int dstPos = layerOffset + y * width;
                // With height 3, destination rows 0, 1, 2 take source rows 2, 1, 0; layers never
                // mix because both positions add the same layerOffset.
                System.arraycopy(data, srcPos, result, dstPos, width);
            }
        }
        return result;
    }

    /**
     * Mirrors each value in place around the midpoint of min and max: with min 0 and max 100, 30
     * becomes 70 and 100 becomes 0. Values outside the range are mirrored too, not clamped.
     */
    public static void invert(double[] data, double min, double max) {
        double maxPlusMin = max + min;
        for (int i = 0; i < data.length; i++) {
            data[i] = maxPlusMin - data[i];
        }
    }

    public static double[][] to2D(double[] data, int width, int height, int layer, boolean flip) {
        if (flip) {
            return to2DFlip(data, width, height, layer);
        }
        return to2D(data, width, height, layer);
    }
    
    public static double[][] to2D(double[] data, int width, int height, int index) {
        int imageSize = width * height;
        int offset = index * imageSize;
        // Only the upper end is checked: with width 4, height 3 and index 1 the offset is 12, so
        // data must hold at least 24 values. Each result row is a new array, so editing it leaves
        // data unchanged.
        if (offset + imageSize > data.length) {
            throw new IllegalArgumentException("Index out of range");
        }
        double[][] result = new double[height][width];
        for (int y = 0; y < height; y++) {
            int srcPos = offset + y * width;
            System.arraycopy(data, srcPos, result[y], 0, width);
        }
        return result;
    }
    
    public static double[][] to2DFlip(double[] data, int width, int height, int index) {
        int imageSize = width * height;
        int offset = index * imageSize;
        // Row 0 of the result is the last stored row of the layer, so the picture comes back
        // upside down relative to storage.
        if (offset + imageSize > data.length) {
            throw new IllegalArgumentException("Index out of range");
        }
        double[][] result = new double[height][width];
        for (int y = 0; y < height; y++) {
            int srcY = height - 1 - y;  // source row index (flipped)
            int srcPos = offset + srcY * width;
            System.arraycopy(data, srcPos, result[y], 0, width);
        }
        return result;
    }
    
    public static double[] to1D(double[] data, int width, int height, int index) {
        int imageSize = width * height;
        int offset = index * imageSize;
        if (offset + imageSize > data.length) {
            throw new IllegalArgumentException("Index out of range");
        }
        double[] result = new double[imageSize];
        // A layer is contiguous in the flat layout, so one block copy takes all of it.
        System.arraycopy(data, offset, result, 0, imageSize);
        return result;
    }
    
    public static double getValue(double[] data, int x, int y, int width, int height, int index) {
        int imageSize = width * height;
        int offset = index * imageSize;
        // Only the layer index is checked; the caller must keep 0 <= x < width and 0 <= y <
        // height.
        if (offset + imageSize > data.length) {
            throw new IllegalArgumentException("Index out of range");
        }

        int pos = offset + y * width + x;
        return data[pos];
    }
    
    public static double getValue(double[] data, int x, int y, int width, int height, int index, boolean flip) {
        // With flip set, y counts from the other end: for height 3, y 0 reads stored row 2.
        return getValue(data, x, flip ? height - y - 1 : y, width, height, index);
    }

    public static double [] getAreaData(double[] srcData, int srcWidth, int x, int y, int width, int height) {
        // Bounds are not checked: x + width must not exceed srcWidth and rows y to y+height-1 must
        // exist in srcData.
        double[] areaData = new double[width * height];
        int index = 0;
        int toYExc = y + height; 
        for (int j = y; j < toYExc; j++) {
            // Source rows are srcWidth apart while output rows are the area width apart, so the
            // two offsets advance by different strides.
            int srcOffset = j * srcWidth + x;
            System.arraycopy(srcData, srcOffset, areaData, index, width);
            index += width;
        }
        return areaData;
    }
    
    public static double [] getAreaData(double[] srcData, int srcWidth, RawImageSelection imageSelection) {
        // Same copy as the coordinate overload, with leftX, topY, width and height taken from the
        // selection.
        int selWidth = imageSelection.width;
        int selHeight = imageSelection.height;
        double[] areaData = new double[selWidth * selHeight];
        int index = 0;
        int toYExc = imageSelection.topY + selHeight; 
        int x = imageSelection.leftX;
        for (int j = imageSelection.topY; j < toYExc; j++) {
            int srcOffset = j * srcWidth + x;
            System.arraycopy(srcData, srcOffset, areaData, index, selWidth);
            index += selWidth;
        }
        return areaData;
    }

    public static double [] getAreaData(double[] srcData, int srcWidth, int srcHeight, int x, int y, int width, int height, boolean yIsBottomCoordinateInSelection) {
        // A bottom-edge y is turned into a top row: with srcHeight 100, y 10 and height 20 the
        // copy starts at row 70 and takes rows 70 to 89.
        if (yIsBottomCoordinateInSelection) return getAreaData(srcData, srcWidth, x, srcHeight - y - height, width, height);
        else return getAreaData(srcData, srcWidth, x, y, width, height);
    }

    public static double [][] getWindow(double[] data, int centerX, int centerY, int width, int height, int index, int windowSize) {
        // An odd size gives the centre pixel its own cell at [half][half]; for size 5, half is 2
        // and offsets run from -2 to 2.
        if (windowSize <= 0 || (windowSize % 2 == 0)) {
            throw new IllegalArgumentException("windowSize must be positive odd number");
        }
        double[][] window = new double[windowSize][windowSize];
        int half = windowSize / 2;
        for (int dy = -half; dy <= half; dy++) {
            for (int dx = -half; dx <= half; dx++) {
                int x = centerX + dx;
                int y = centerY + dy;
                // Cells past the image edge get NaN rather than failing, so a 3x3 window centred
                // at (0,0) has its top row and left column set to NaN.
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    window[dy + half][dx + half] = getValue(data, x, y, width, height, index);
                } else {
                    window[dy + half][dx + half] = Double.NaN;
                }
            }
        }
        return window;
    }
    
    public static double[] concatThree(double[] a, double[] b, double[] c) {
        int length = a.length;
        if (b.length != length || c.length != length) {
            throw new IllegalArgumentException("Arrays have not the same length");
        }
        // The result holds a, then b, then c, each in its own block of the shared length.
        double[] result = new double[length * 3];
        System.arraycopy(a, 0, result, 0, length);
        System.arraycopy(b, 0, result, length, length);
        System.arraycopy(c, 0, result, length * 2, length);
        return result;
    }

    public static double[] concat(double[]... arrays) {
        // A null or empty argument list yields an empty array; null elements count as length zero
        // when sizing and are skipped when copying, so both passes agree on the total.
        if (arrays == null || arrays.length == 0) {
            return new double[0];
        }
        int totalLength = 0;
        for (double[] a : arrays) {
            if (a != null) {
                totalLength += a.length;
            }
        }
        double[] result = new double[totalLength];
        int pos = 0;
        for (double[] a : arrays) {
            if (a == null || a.length == 0) continue;
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }
    
    public static double[] getSelectionFlatData(double[][] image, int x1, int y1, int x2, int y2) {
        // x2 and y2 are exclusive: x1 2 and x2 5 take columns 2, 3 and 4. The first index of image
        // is the row.
        int selWidth = x2 - x1;
        double[] flat = new double[selWidth * (y2 - y1)];
        int offset = 0;
        for (int i = y1; i < y2; i++) {
            System.arraycopy(image[i], x1, flat, offset, selWidth);
            offset += selWidth;
        }
        return flat;
    }
    
    public static double[] getFlatData(double[][] image, int leftX, int topY, int width, int height) {
        double[] flat = new double[width * height];
        int offset = 0;
        // topY + height is the exclusive end row, as y2 is in getSelectionFlatData.
        int y2 = topY + height;
        for (int i = topY; i < y2; i++) {
            System.arraycopy(image[i], leftX, flat, offset, width);
            offset += width;
        }
        return flat;
    }
    
    /**
     * Converts a 1D flattened array to a 3D array.
     * The input array is assumed to be in row-major order with layers, where:
     * - Layers are stored sequentially (layer 0, then layer 1, etc.)
     * - Within each layer, data is stored in row-major order (row 0, then row 1, etc.)
     * 
     * @param data 1D array containing the image data (width * height * layersNumber elements)
     * @param width width of the image
     * @param height height of the image
     * @param layersNumber number of layers in the data
     * @return 3D array with dimensions [layersNumber][height][width]
     */
    public static double[][][] to3D(double[] data, int width, int height, int layersNumber) {
        int imageSize = width * height;
        if (data.length != imageSize * layersNumber) {
            throw new IllegalArgumentException("Data length must equal width * height * layersNumber");
        }
        // Indexed as [layer][row][column]; from3D reverses this conversion.
        double[][][] result = new double[layersNumber][height][width];
        for (int layer = 0; layer < layersNumber; layer++) {
            int offset = layer * imageSize;
            for (int y = 0; y < height; y++) {
                int srcPos = offset + y * width;
                System.arraycopy(data, srcPos, result[layer][y], 0, width);
            }
        }
        return result;
    }
    
    /**
     * Converts a 3D array to a 1D flattened array.
     * The output array uses row-major order with layers, where:
     * - Layers are stored sequentially (layer 0, then layer 1, etc.)
     * - Within each layer, data is stored in row-major order (row 0, then row 1, etc.)
     * 
     * @param data 3D array with dimensions [layersNumber][height][width]
     * @return 1D array containing the flattened image data (width * height * layersNumber elements)
     */
    public static double[] from3D(double[][][] data) {
        if (data == null) {
            throw new IllegalArgumentException("Data must not be null");
        }
        if (data.length == 0) {
            return new double[0];
        }
        int layersNumber = data.length;
        int height = data[0].length;
        // Width comes from the first row of the first layer, and every row of every layer is
        // checked against it before any copy, so a ragged or null row raises an exception and no
        // partial result is built.
        int width = data[0][0].length;
        // Validate all layers have same dimensions
        for (int layer = 0; layer < layersNumber; layer++) {
            if (data[layer] == null || data[layer].length != height) {
                throw new IllegalArgumentException("All layers must have the same height");
            }
            for (int y = 0; y < height; y++) {
                if (data[layer][y] == null || data[layer][y].length != width) {
                    throw new IllegalArgumentException("All rows must have the same width");
                }
            }
        }
        int imageSize = width * height;
        double[] result = new double[imageSize * layersNumber];
        for (int layer = 0; layer < layersNumber; layer++) {
            int offset = layer * imageSize;
            for (int y = 0; y < height; y++) {
                System.arraycopy(data[layer][y], 0, result, offset + y * width, width);
            }
        }
        return result;
    }
}
