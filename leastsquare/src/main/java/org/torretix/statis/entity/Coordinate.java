/*
 * A point of the image plane given by its x and y coordinates.
 */
package org.torretix.statis.entity;

public class Coordinate {

    public final double x;
    public final double y;

    public Coordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
