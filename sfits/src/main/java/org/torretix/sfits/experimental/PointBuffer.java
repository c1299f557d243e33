/*
 * Growable list of integer points stored interleaved as x,y pairs in one int array, which avoids
 * allocating an object per point.
 */
package org.torretix.sfits.experimental;

import java.util.Arrays;

public final class PointBuffer {
    private int[] data;
    /**
     * Counts ints, not points, so it is always even and size() halves it.
     */
    private int size;

    public PointBuffer(int initialCapacity) {
        // Capacity is given in points, with a minimum of 2, so 16 points allocate 32 ints.
        if (initialCapacity < 2) {
            initialCapacity = 2;
        }
        this.data = new int[initialCapacity * 2];
        this.size = 0;
    }

    public PointBuffer() {
        this(16);
    }

    /** Add a point (x,y) */
    public void add(int x, int y) {
        ensureCapacity(size + 2);
        data[size++] = x;
        data[size++] = y;
    }

    /** Get x for index */
    public int getX(int index) {
        // Point i sits at data[2i] and data[2i+1]; for example, point 3 uses slots 6 and 7. There
        // is no check against size.
        return data[index << 1];
    }

    /** Get y for index */
    public int getY(int index) {
        return data[(index << 1) + 1];
    }

    /** Number of points */
    public int size() {
        return size >>> 1;
    }

    /** Return raw array with all coordinates (copy) */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    private void ensureCapacity(int needed) {
        if (needed > data.length) {
            // Doubling keeps repeated add calls cheap on average. The max covers a need larger
            // than double.
            int newCap = Math.max(data.length * 2, needed);
            data = Arrays.copyOf(data, newCap);
        }
    }
}
