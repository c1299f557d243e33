/*
 * Separates a single-plane Bayer mosaic into red, green and blue planes that hold only their own
 * samples. The four public pattern methods differ only in the row and column offsets they pass to
 * one shared splitter. That splitter adds the caller's parities to find where red lies and sizes
 * each plane exactly from the image dimensions. It then copies every pixel in row-major order into
 * the plane of its color. Two small helpers fill an array and reject a value.
 */
package org.torretix.sfits.loadedFile;

/**
 * Utility class to split a Bayer (mosaic) single-plane image into three planes.
 * <p>
 * Notes on implementation:
 * <ul>
 * <li>The function returns a double[3][] array with planes in order [R, G, B].</li>
 * <li>Planes are packed: each contains only the values of its color, in row-major
 *     order, without holes.</li>
 * <li>Parity handling: {@code xParity} and {@code yParity} allow shifting the
 *     phase (0 or 1) if image's first pixel is not at even coordinates.</li>
 * </ul>
 */
public class BayerSplit {

    /**
     * Split a single-plane Bayer image into 3 packed planes (R,G,B).
     *
     * @param data single-plane Bayer image (row-major, size = width*height)
     * @param width image width
     * @param height image height
     * @param xParity 0 if image starts at even x, 1 if at odd x (shifts color mapping)
     * @param yParity 0 if image starts at even y, 1 if at odd y
     * @return array of three double[] : [{R,G,B}] each sized to the count of its color pixels
     */
    public static double[][] splitRGGB(double[] data, int width, int height, int xParity, int yParity) {
        // Offsets (0,0) place red at the even row and even column of each cell once parity is
        // applied.
        return splitGeneric(data, width, height, 0, 0, xParity, yParity);
    }

    /**
     * Offsets (1,1) move red to the odd row and odd column.
     */
    public static double[][] splitBGGR(double[] data, int width, int height, int xParity, int yParity) {
        // interpreted by shifting parity
        return splitGeneric(data, width, height, 1, 1, xParity, yParity);
    }

    /**
     * Offsets (0,1) put red on even rows at odd columns, matching a G R / B G cell.
     */
    public static double[][] splitGRBG(double[] data, int width, int height, int xParity, int yParity) {
        return splitGeneric(data, width, height, 0, 1, xParity, yParity);
    }

    /**
     * Offsets (1,0) put red on odd rows at even columns, matching a G B / R G cell.
     */
    public static double[][] splitGBRG(double[] data, int width, int height, int xParity, int yParity) {
        return splitGeneric(data, width, height, 1, 0, xParity, yParity);
    }

    /**
     * Generic splitter independent of pattern. The mapping is expressed by
     * a pair of offsets (rowOffset, colOffset) applied to canonical RGGB mapping:
     *  - canonical mapping (row%2, col%2): (0,0)->R, (0,1)->G, (1,0)->G, (1,1)->B
     *  - offsets change which canonical position corresponds to R
     */
    private static double[][] splitGeneric(double[] data, int width, int height, int rowOffset, int colOffset,
                                           int xParity, int yParity) {
        // red appears at positions where ((x + xParity + colOffset) & 1) == 0 AND ((y + yParity + rowOffset) & 1) == 0
        int colStart = (xParity + colOffset) & 1;
        int rowStart = (yParity + rowOffset) & 1;

        // Red columns are those whose shifted x parity is even. Width 5 gives (5+1)/2 = 3 when
        // colStart is 0 (x = 0, 2, 4) and 5/2 = 2 when it is 1.
        int countRCols = (width + (colStart == 0 ? 1 : 0)) / 2;
        int countRRows = (height + (rowStart == 0 ? 1 : 0)) / 2;

        // blue has opposite parities
        int countBCols = width - countRCols;
        int countBRows = height - countRRows;

        int redTotal = countRRows * countRCols;
        int blueTotal = countBRows * countBCols;
        // green is the rest
        int greenTotal = width * height - redTotal - blueTotal;

        double[] rArr = new double[redTotal];
        double[] gArr = new double[greenTotal];
        double[] bArr = new double[blueTotal];

        int ri = 0;
        int gi = 0;
        int bi = 0;
        // Filling in row-major order keeps each packed plane in row-major order, and the three
        // counters end exactly at the sizes computed above. The data array must hold at least
        // width*height values.
        for (int y = 0; y < height; y++) {
            int base = y * width;
            for (int x = 0; x < width; x++) {
                double v = data[base + x];
                boolean evenRow = ((y + yParity + rowOffset) & 1) == 0;
                boolean evenCol = ((x + xParity + colOffset) & 1) == 0;

                if (evenRow && evenCol) {
                    rArr[ri++] = v;
                } else if (!evenRow && !evenCol) {
                    bArr[bi++] = v;
                } else {
                    gArr[gi++] = v;
                }
            }
        }

        return new double[][]{rArr, gArr, bArr};
    }

    public static void fillArray(double[] a, double value) {
        for (int i = 0; i < a.length; i++) a[i] = value;
    }
    
    /**
     * Throws on the first exact match. Since NaN never equals itself, a NaN target never throws.
     */
    public static void checkNotInArray(double[] arr, double target) {
    	for (int i = 0; i <  arr.length; i++) {
    		if (arr[i] == target) {
    			throw new IllegalArgumentException("Value " + target + " found in array at index " + i + ", dimension is " + arr.length);
    		}
    	}
    }
    
}
