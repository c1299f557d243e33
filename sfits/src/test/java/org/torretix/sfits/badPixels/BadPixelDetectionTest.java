/*
 * Checks that bad-pixel detection recovers exactly the planted hot and cold pixels of a seeded
 * synthetic frame, using neighbourhood z-scores with a searched threshold and a whole-image ADU
 * threshold; further cases pin z-score edge values and bisection behaviour.
 */
package org.torretix.sfits.badPixels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BadPixelDetectionTest {
    static final Set<BadPixel> HOT = Set.of(new BadPixel('P', 5, 7, 'H'), new BadPixel('P', 20, 3, 'H'), new BadPixel('P', 33, 30, 'H'));
    static final Set<BadPixel> COLD = Set.of(new BadPixel('P', 10, 25, 'C'), new BadPixel('P', 28, 12, 'C'));

    /** 40x40 noisy frame (1000 +- 10) with the planted hot (5000) and cold (200) pixels. */
    static double[][] frame() {
        // The fixed seed keeps the noise, and so every threshold result, the same on each run.
        Random random = new Random(1);
        double[][] img = new double[40][40];
        for (double[] row : img)
            for (int x = 0; x < row.length; x++)
                row[x] = Math.round(1000 + 10 * random.nextGaussian());
        // Arrays are indexed row first, so y picks the row and x the column.
        HOT.forEach(bp -> img[bp.y][bp.x] = 5000);
        COLD.forEach(bp -> img[bp.y][bp.x] = 200);
        return img;
    }

    /**
     * Turns every cell passing the predicate into a BadPixel of the given type, so the result
     * compares with HOT or COLD by set equality.
     */
    static Set<BadPixel> select(double[][] values, java.util.function.DoublePredicate p, char type) {
        Set<BadPixel> result = new HashSet<>();
        for (int y = 0; y < values.length; y++)
            for (int x = 0; x < values[y].length; x++)
                if (p.test(values[y][x])) result.add(new BadPixel('P', x, y, type));
        return result;
    }

    @Test
    void neighbourhoodBisectsToMaxNumberAndFindsPlantedPixels() throws InterruptedException {
        double[][] z = BadPixelCalc.getZArray(frame(), 3);
        // Asked for the planted count, the returned score must admit exactly those pixels when
        // applied inclusively.
        double zHot = BadPixelCalc.findZ(z, HOT.size(), 'H');
        assertEquals(HOT, select(z, v -> v >= zHot, 'H'));
        double zCold = BadPixelCalc.findZ(z, COLD.size(), 'C');
        assertEquals(COLD, select(z, v -> v <= zCold, 'C'));
    }

    @Test
    void entireImageAduThresholdFindsPlantedPixels() {
        double[][] img = frame();
        double[] flat = new double[40 * 40];
        // Row-major flattening: pixel (x, y) lands at y * 40 + x.
        for (int y = 0; y < 40; y++) System.arraycopy(img[y], 0, flat, y * 40, 40);
        double hot = BadPixelCalc.calcAduThreshold(flat, HOT.size(), 'H');
        assertEquals(HOT, select(img, v -> v > hot, 'H'));
        double cold = BadPixelCalc.calcAduThreshold(flat, COLD.size(), 'C');
        assertEquals(COLD, select(img, v -> v < cold, 'C'));
    }

    @Test
    void zScoreEdges() {
        double[][] flat = { { 100, 100, 100 }, { 100, 150, 100 }, { 100, 100, 100 } };
        BadPixelCalc.PixelCalc calc = new BadPixelCalc.PixelCalc(flat, 3);
        // With all neighbours at 100, sigma is zero, so a brighter centre gives positive infinity,
        // a darker one negative infinity and an equal one zero. The test edits flat after
        // construction, so it relies on calc reading that same array.
        assertEquals(Double.POSITIVE_INFINITY, calc.calcZ(1, 1));
        flat[1][1] = 50;
        assertEquals(Double.NEGATIVE_INFINITY, calc.calcZ(1, 1));
        flat[1][1] = 100;
        assertEquals(0, calc.calcZ(1, 1));
        // corner: only the three neighbours inside the image count, mean 2 and population sigma sqrt(2/3) (values 1, 3, 2)
        double[][] corner = { { 5, 1 }, { 3, 2 } };
        assertEquals(3.0 / Math.sqrt(2.0 / 3), new BadPixelCalc.PixelCalc(corner, 3).calcZ(0, 0), 1e-9);
    }

    @Test
    void bisectionStopsAtToleranceAndWithoutBracketShrinksTowardEnd() {
        // The function 3 - v changes sign inside [0, 10], so its root 3 is found.
        assertEquals(3.0, BisectionAlg.bisection(0, 10, 1e-9, 60, v -> 3 - v), 1e-6);
        // cold search: when too few negative scores exist, zero (the upper end) is found
        assertEquals(0.0, BisectionAlg.bisection(-10000, 0, 1, 30, v -> 5.0), 1);
    }
}
