/*
 * Point with integer coordinates, e.g. a pixel corner or a width and height pair.
 */
package cz.cytefen.imageviewer.util;

public class PointInt {
    public final int x;
    public final int y;

    public PointInt(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointInt{x=" + x + ", y=" + y + '}';
    }
}
