/*
 * Rectangle in image pixels: left-top corner and size.
 */
package cz.cytefen.imageviewer.util;

/**
 * An immutable rectangle. ImageViewer builds it from a Shift-drag, with width and height of at
 * least 1.
 */
public class Rectangle {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Rectangle{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + '}';
    }
}
