/*
 * Plants one Gaussian star of amplitude 2000 and sigma 1.5 at (30.3, 20.6) on a noisy background
 * of 100 in a 60x50 image, along with one bright lone pixel. It then checks that StarDetector
 * reports only the star, at its planted centre within 0.1 pixel. It also checks that HfrCalculator
 * gives a half-flux radius near that of a continuous Gaussian.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.torretix.sfits.experimental.Star;

class StarDetectorTest {

    @Test
    void findsPlantedGaussianStarWithSensibleHfr() {
        // The fixed seed makes the noise, and so the outcome of the test, the same on every run.
        Random random = new Random(3);
        double[][] img = new double[50][60];
        for (int y = 0; y < 50; y++)
            for (int x = 0; x < 60; x++) {
                double dx = x - 30.3, dy = y - 20.6;
                img[y][x] = 100 + 2 * random.nextGaussian() + 2000 * Math.exp(-(dx * dx + dy * dy) / (2 * 1.5 * 1.5));
            }
        img[5][5] = 400; // single hot pixel: below the minimum area
        // The values given to Stats equal the planted background level of 100 and the noise sigma
        // of 2 used above.
        List<Star> stars = new StarDetector(5, 3, 4, 500, new StarDetector.Stats(100, 2)).detect(img);
        assertEquals(1, stars.size());
        Star star = stars.get(0);
        assertEquals(30.3, star.x, 0.1);
        assertEquals(20.6, star.y, 0.1);
        // compute writes its result into the star, so the radius is read back from star.hfr and
        // not from a return value.
        HfrCalculator.compute(img, star, 100, 10);
        // continuous Gaussian: 1.5 * sqrt(2 ln 2) = 1.77
        assertEquals(1.77, star.hfr, 0.3);
    }
}
