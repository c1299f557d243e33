/*
 * Computes a star position as the background-subtracted, intensity-weighted mean of the
 * coordinates of a region's pixels.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import java.util.List;

import org.torretix.sfits.experimental.Star;

final class CentroidCalculator {

    public static Star compute(
            List<int[]> region,
            double[][] img,
            double background)
    {
        double sumW = 0.0;
        double sumX = 0.0;
        double sumY = 0.0;

        for (int[] p : region)
        {
            int x = p[0];
            int y = p[1];

            // Each region entry is read as {x, y}, and pixels below background add negative weight.
            double w = img[y][x] - background;

            sumW += w;
            sumX += x * w;
            sumY += y * w;
        }

        // A zero or negative total weight cannot serve as a divisor, so no star is produced.
        if (sumW <= 0)
            return null;

        double cx = sumX / sumW;
        double cy = sumY / sumW;
        
        return new Star(cx, cy);
    }
}
