/*
 * Image dimensions: width and height in pixels and depth as the number of layers (1 for mono,
 * 3 for an RGB cube).
 */
package cz.cytefen.fits.util;

public class WidthHeightDepth {
    public final int width;
    public final int height;
    public final int depth;

    public WidthHeightDepth(int width, int height, int depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }
}
