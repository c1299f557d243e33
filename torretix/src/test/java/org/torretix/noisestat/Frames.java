/*
 * Writes reproducible 160 by 120 float FITS frames with an EXPTIME header for the calculator
 * tests.
 */
package org.torretix.noisestat;

import java.io.File;
import java.util.Random;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

/**
 * Writes synthetic float frames: bias 500 ADU, read noise 3 ADU, gain 1.5 e-/ADU, signal of e
 * electrons with its shot noise.
 */
class Frames {
    static final double GAIN = 1.5, BIAS = 500, RN = 3;

    static String write(File dir, String name, long seed, double electrons, double exptime) throws Exception {
        Random r = new Random(seed);
        float[][] d = new float[120][160];
        for (float[] row : d) {
            for (int x = 0; x < row.length; x++) {
                // The mean sits electrons / GAIN above bias, and the Gaussian spread combines read
                // and shot noise in ADU: 30 e- gives 20 ADU and sqrt(9 + 13.33) = 4.73 ADU.
                row[x] = (float) (BIAS + electrons / GAIN + r.nextGaussian() * Math.sqrt(RN * RN + electrons / (GAIN * GAIN)));
            }
        }
        File f = new File(dir, name + ".fits");
        try (Fits fits = new Fits()) {
            BasicHDU<?> hdu = Fits.makeHDU(d);
            hdu.getHeader().addValue("EXPTIME", exptime, "");
            fits.addHDU(hdu);
            fits.write(f);
        }
        return f.getAbsolutePath();
    }
}
