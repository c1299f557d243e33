/*
 * One entry of a bad pixel map: range code ('P' for a single pixel), image coordinates and type
 * code ('H' hot, 'C' cold). Immutable, so it can be kept in the sets of the undo history; two
 * entries are equal when all four values are equal.
 */
package org.torretix.sfits.badPixels;

import java.util.Objects;

public final class BadPixel {
    public final char range;
    public final int x;
    public final int y;
    public final char type;

    public BadPixel(char range, int x, int y, char type) {
        this.range = range;
        this.x = x;
        this.y = y;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BadPixel that)) return false;
        return range == that.range && x == that.x && y == that.y && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, x, y, type);
    }

    @Override
    public String toString() {
        return range + " " + x + " " + y + " " + type;
    }
}
