/*
 * Decides whether a pixel may seed a star: it must lie above the detection threshold and be a
 * local maximum of its 3x3 neighbourhood.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

final class LocalMaxDetector {

    /**
     * The caller keeps x and y at least one pixel away from the image border.
     */
    static boolean isCandidate(double[][] img, int x, int y, double threshold) {
        double v = img[y][x];
        if (!(v > threshold))
            return false;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dy != 0) && img[y + dy][x + dx] > v)
                    return false;
            }
        }
        return true;
    }
}
