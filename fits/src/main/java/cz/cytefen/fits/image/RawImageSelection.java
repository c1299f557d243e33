/*
 * A rectangle of an image in stored (raw array) coordinates: left column, top row, width and
 * height in pixels.
 */
package cz.cytefen.fits.image;

public class RawImageSelection {
    public final int leftX;
    public final int topY;
    public final int width;
    public final int height;

    public RawImageSelection(int leftX, int topY, int width, int height) {
        this.leftX = leftX;
        this.topY = topY;
        this.width = width;
        this.height = height;
    }
}
