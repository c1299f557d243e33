/*
 * Chooses how many pixel positions the stacked read-noise calculators process per block, so that
 * one double per file and position fits in the free heap beside the frame being decoded.
 */
package org.torretix.noisestat.util;

public class BlockSizeUtil {

    /**
     * Fewer positions per block would mean decoding every frame again for very little work.
     */
    private static final int MIN_BLOCK = 4096;

    /**
     * imageSize is one frame's size in bytes as stored, filesCount the number of frames. Half of
     * the free heap, less room for decoding one frame (its stored bytes plus four times as many for
     * its double values, as for 16-bit data), is shared by filesCount doubles per position. The
     * result lies between MIN_BLOCK and imageSize, which is never below the pixel count for 8 or
     * more bits per pixel.
     */
    public static int blockSize(int imageSize, int filesCount) {
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        long budget = (free - 5L * imageSize) / 2;
        long positions = budget / (8L * Math.max(1, filesCount));
        return (int) Math.max(MIN_BLOCK, Math.min(positions, imageSize));
    }
}
