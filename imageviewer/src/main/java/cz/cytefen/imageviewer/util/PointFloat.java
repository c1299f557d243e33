/*
 * Point with float coordinates, e.g. an image position between pixel corners.
 */
package cz.cytefen.imageviewer.util;

public class PointFloat {
    public final float x;
    public final float y;

    public PointFloat(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "PointFloat{x=" + x + ", y=" + y + '}';
    }
}
