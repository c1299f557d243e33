/*
 * Separates a Bayer mosaic into three full-size planes. Each index keeps its value in the one
 * plane of its color and holds NaN in the other two. Pattern methods pass row and column offsets
 * to a shared splitter, and the pattern is anchored at pixel (0,0) with no parity shift.
 */
package org.torretix.sfits.loadedFile;

/**
 * Utility class to split a Bayer (mosaic) single-plane image into three planes.
 * <p>
 * Notes on implementation:
 * <ul>
 * <li>The function returns a double[3][] array with planes in order [R, G, B].</li>
 * <li>Planes are allocated with sizes for the full image; positions that don't
 *     correspond to the requested color are set to {@link Double#NaN} as a marker
 *     of holes.</li>
 * </ul>
 */
public class BayerSplitWithHoles {

    /**
     * Split a single-plane Bayer image into 3 planes (R,G,B).
     *
     * @param data single-plane Bayer image (row-major, size = width*height)
     * @param width image width
     * @param height image height
     * @return array of three double[] : [{R,G,B}] each of length width*height
     */
    public static double[][] splitRGGB(double[] data, int width, int height) {
        // Offsets (0,0) put red where both row and column are even.
        return splitGeneric(data, width, height, 0, 0);
    }

    public static double[][] splitBGGR(double[] data, int width, int height) {
        // Offsets (1,1) put red where both row and column are odd.
        return splitGeneric(data, width, height, 1, 1);
    }

    public static double[][] splitGRBG(double[] data, int width, int height) {
        // Offsets (0,1) put red on even rows at odd columns.
        return splitGeneric(data, width, height, 0, 1);
    }

    public static double[][] splitGBRG(double[] data, int width, int height) {
        // Offsets (1,0) put red on odd rows at even columns.
        return splitGeneric(data, width, height, 1, 0);
    }

    /**
     * Generic splitter independent of pattern. The mapping is expressed by
     * a pair of offsets (rowOffset, colOffset) applied to canonical RGGB mapping:
     *  - canonical mapping (row%2, col%2): (0,0)->R, (0,1)->G, (1,0)->G, (1,1)->B
     *  - offsets change which canonical position corresponds to R
     */
    private static double[][] splitGeneric(double[] data, int width, int height, int rowOffset, int colOffset) {
        // Each plane has width*height entries, so the three together use three times the input
        // memory, and every index is written in all three planes.
        double[] r = new double[width * height];
        double[] g = new double[width * height];
        double[] b = new double[width * height];

        for (int y = 0; y < height; y++) {
            int base = y * width;
            for (int x = 0; x < width; x++) {
                double v = data[base + x];
                // colors are mapped to r,g,b arrays, holes filled with NaN
                boolean rowEven = ((y + rowOffset) % 2) == 0;
                boolean colEven = ((x + colOffset) % 2) == 0;

                // Input and output share the same index, so the planes stay aligned pixel for
                // pixel with the mosaic.
                int idx = base + x;
                if (rowEven && colEven) {
                    // R
                    r[idx] = v;
                    g[idx] = Double.NaN;
                    b[idx] = Double.NaN;
                } else if (!rowEven && !colEven) {
                    // B
                    b[idx] = v;
                    r[idx] = Double.NaN;
                    g[idx] = Double.NaN;
                } else {
                    // G
                    g[idx] = v;
                    r[idx] = Double.NaN;
                    b[idx] = Double.NaN;
                }
            }
        }
        return new double[][]{r, g, b};
    }

}
