/*
 * Checks the statistics and command-line helpers on inputs small enough to work out by hand. It
 * covers ImageArit statistics, cropping and flattening, CliUtil parsing, the histogram median
 * against sorting, and the biweight midvariance from the exact and histogram-based calculators.
 */
package org.torretix.noisestat.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import cz.cytefen.fits.image.ValuesRange;
import org.junit.jupiter.api.Test;
import org.torretix.image.statsimple.HistBasedStatsCalc;
import org.torretix.image.statsimple.MedianByHistCalc;
import org.torretix.image.statsimple.SimpleStatsCalc;
import org.torretix.noisestat.ImageArit;

class RulesTest {

    @Test
    void imageAritStatistics() {
        double[] v = {5, 1, 3, 2, 100};
        assertEquals(3, ImageArit.median(v));
        assertEquals(2.5, ImageArit.median(new double[] {5, 1, 3, 2}));
        assertEquals(2, ImageArit.mad(v)); // deviations 2, 2, 0, 1, 97
        assertEquals(1, ImageArit.stdDev(new double[] {1, 3}));
        // Mean 26.5 and standard deviation 42.4 put 100 outside one sigma, so one pass leaves 1,
        // 2, 3, whose population deviation is sqrt(2/3).
        assertArrayEquals(new double[] {1, 2, 3}, ImageArit.sigmaClip(new double[] {1, 2, 3, 100}, 1, 1));
        assertEquals(Math.sqrt(2.0 / 3), ImageArit.robustSigma(new double[] {1, 2, 3, 100}, 1, 1), 1e-12);
        // The differences 2 and 6 have mean 4 and population variance (4 + 4) / 2 = 4.
        assertEquals(4, ImageArit.varianceOfDifference(new double[] {3, 7}, new double[] {1, 1}));
        // The median and MAD calls must not have reordered v.
        assertArrayEquals(new double[] {5, 1, 3, 2, 100}, v);
    }

    @Test
    void imageAritFrames() {
        double[][] img = new double[8][4];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 4; x++) {
                img[y][x] = 10 * y + x;
            }
        }
        // For 8 rows by 4 columns the crop starts at row 2 and column 1 and is 4 rows by 2
        // columns.
        double[][] c = ImageArit.cropCenter(img);
        assertEquals(4, c.length);
        assertArrayEquals(new double[] {21, 22}, c[0]);
        assertArrayEquals(new double[] {21, 22, 31, 32, 41, 42, 51, 52}, ImageArit.flatten(c));
        assertThrows(IllegalArgumentException.class, () -> ImageArit.subtract(new double[2], new double[3]));
    }

    @Test
    void cliParsing() {
        // "-2" is taken as the value of --rn since only a double dash marks an option; --x and
        // --bpm have no value, and b.fits after --bias=b.fits is a parameter.
        String[] args = {"a.fits", "--gain", "1.5", "--bias=b.fits", "b.fits", "--rn", "-2", "--x", "--bpm"};
        assertEquals(List.of("a.fits", "b.fits"), CliUtil.getParameters(args));
        Map<String, String> o = CliUtil.getOpts(args);
        assertEquals("b.fits", o.get("bias"));
        assertEquals(true, o.containsKey("bpm") && o.get("bpm") == null && o.get("x") == null);
        assertEquals(1.5, CliUtil.parseDoubleOpt(o, "gain", 1));
        assertEquals(-2, CliUtil.parseDoubleOpt(o, "rn"));
        // A key present without a value falls back to the default like an absent one.
        assertEquals(7, CliUtil.parseDoubleOpt(o, "x", 7));
        assertEquals(7, CliUtil.parseDoubleOpt(Map.of("g", "abc"), "g", 7));
        assertThrows(IllegalArgumentException.class, () -> CliUtil.parseDoubleOpt(o, "bpm"));
        assertThrows(IllegalArgumentException.class, () -> CliUtil.parseDoubleOpt(Map.of("g", "abc"), "g"));
    }

    @Test
    void histogramMedian() {
        double[] v = new double[1001];
        for (int i = 0; i < v.length; i++) {
            // 37 shares no factor with 1001, so this is a shuffle of 0..1000 and the median is
            // 500.
            v[i] = (i * 37) % 1001;
        }
        assertEquals(500, MedianByHistCalc.calcMedian(v), 0.02);
        assertEquals(MedianByHistCalc.medianBySort(v), MedianByHistCalc.calcMedian(v, 0, 1000), 0.02);
        // values outside the given range are clamped into the end bins
        assertEquals(1, MedianByHistCalc.calcMedian(new double[] {-50, 1, 1e9}, 0, 2), 0.01);
        // A NaN input is expected to give a NaN median.
        assertEquals(Double.NaN, MedianByHistCalc.calcMedian(new double[] {Double.NaN}, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> MedianByHistCalc.calcMedian(new double[0], 0, 1));
    }

    @Test
    void biweightMidvariance() {
        // n·Σd²(1−u²)⁴ / [Σ(1−u²)(1−5u²)]² over |u| < 1, with median 2.5, MAD 1 and c 9
        double[] v = {1, 2, 3, 10};
        assertEquals(1.69248, SimpleStatsCalc.calcStats(v, false, true).sqrtBWMV, 1e-5);
        // The histogram-based calculator, given values from 0 to 16, only needs to agree to 1e-3.
        assertEquals(1.69248, HistBasedStatsCalc.calcStats(v, false, true, range(0, 16), null).sqrtBWMV, 1e-3);
    }

    @Test
    void biweightWithZeroMad() {
        // more than half the values equal the median, so MAD is 0 and only those values count
        assertEquals(0.0, SimpleStatsCalc.calcStats(new double[] {5, 5, 5, 9}, false, true).sqrtBWMV);
        assertEquals(0.0, HistBasedStatsCalc.calcStats(new double[] {5, 5, 5}, false, true, range(5, 5), null).sqrtBWMV);
    }

    /**
     * Builds the FLOAT value range that the histogram-based calculator takes as its bounds.
     */
    static ValuesRange range(double from, double to) {
        ValuesRange r = new ValuesRange();
        r.setFrom(from);
        r.setTo(to);
        r.setType(ValuesRange.Type.FLOAT);
        return r;
    }
}
