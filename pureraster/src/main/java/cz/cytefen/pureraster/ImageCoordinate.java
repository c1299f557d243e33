/*
 * A point in image coordinates; pixel (i, j) covers [i, i + 1) x [j, j + 1).
 */
package cz.cytefen.pureraster;

public class ImageCoordinate {
    public final double x;
    public final double y;

    public ImageCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "ImageCoordinate{x=" + x + ", y=" + y + '}';
    }
}
