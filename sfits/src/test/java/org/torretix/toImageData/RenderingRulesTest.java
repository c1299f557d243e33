/*
 * Checks the linear, log, asinh and percent-clip stretches on a ramp of known values, where black
 * and white come from the data. It then writes small FITS files, either an 8x6 RGGB or BGGR mosaic
 * or a cube of three flat planes, loads them with FitsImageData, and converts them to SWT
 * ImageData. The tests check the debayered colours, the luminance weights and the selection of a
 * single plane, reading pixels back through the palette.
 */
package org.torretix.toImageData;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torretix.sfits.Constants;
import org.torretix.stretch.AsinhStretch;
import org.torretix.stretch.LinearPercentClipStretch;
import org.torretix.stretch.LinearStretch;
import org.torretix.stretch.LogStretch;
import org.torretix.stretch.Stretch;

/** Stretch mappings, debayering of a 2x2 Bayer tile and RGB luminance weights. */
class RenderingRulesTest {
    @TempDir
    Path dir;

    /**
     * Each stretch must be initialised with the data and the full value range before apply is
     * called, and the helper returns it ready to use.
     */
    static Stretch init(Stretch s, double[] data, double from, double to) {
        s.init(data, from, to);
        return s;
    }

    @Test
    void stretchesMapKnownValues() {
        double[] ramp = { 100, 350, 600, 850, 1100 };
        Stretch linear = init(new LinearStretch(), ramp, 0, 65535);
        // The black point is the ramp minimum of 100 and the white point its maximum of 1100, so
        // 600 maps to 500 / 1000 = 0.5.
        assertEquals(0.5, linear.apply(600.0), 1e-9);
        assertEquals(0.0, linear.apply(50.0), 1e-9, "below black clamps");
        assertEquals(1.0, linear.apply(5000.0), 1e-9, "above white clamps");
        // When all data are equal, the from/to range takes over: 50 within 0 to 100 gives 0.5.
        assertEquals(0.5, init(new LinearStretch(), new double[] { 7, 7 }, 0, 100).apply(50.0), 1e-9, "flat data uses the range");
        // The log stretch maps 600 to log1p(600 - 100) / log1p(1100 - 100).
        assertEquals(Math.log1p(500) / Math.log1p(1000), init(new LogStretch(), ramp, 0, 65535).apply(600.0), 1e-9);
        double asinh250 = Math.log(250 + Math.sqrt(250 * 250 + 1)), asinh500 = Math.log(500 + Math.sqrt(500 * 500 + 1));
        // For the midpoint 600, the asinh stretch must give asinh(250) / asinh(500), the two
        // values computed on the line above.
        assertEquals(asinh250 / asinh500, init(new AsinhStretch(), ramp, 0, 65535).apply(600.0), 1e-9);

        // The values 0 to 999 plus a single 60000 would put the white point at 60000 under a plain
        // linear stretch. The clip stretch must instead keep 500 near the middle while still
        // clamping 60000 to 1.
        double[] withHotPixel = new double[1001];
        for (int i = 0; i < 1000; i++)
            withHotPixel[i] = i;
        withHotPixel[1000] = 60000;
        Stretch clip = init(new LinearPercentClipStretch(), withHotPixel, 0, 65535);
        assertEquals(0.5, clip.apply(500.0), 0.02, "the hot pixel does not set the white point");
        assertEquals(1.0, clip.apply(60000.0), 1e-9);
        assertEquals(0.0, clip.apply(0.0), 1e-9);
    }

    /** Frame of 8x6 (planes = 1, a repeated RGGB tile of 1000/2000/3000) or a cube of three flat planes. */
    ImageRawData frame(int planes, String bayer) throws Exception {
        // With one plane, the value is 1000 * (1 + x % 2 + y % 2), so (0,0) is 1000, (1,0) and
        // (0,1) are 2000, and (1,1) is 3000: R, G and B of an RGGB tile. With three planes, plane
        // p is flat at 1000 * (p + 1).
        short[][][] d = new short[planes][6][8];
        for (int p = 0; p < planes; p++)
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 8; x++)
                    d[p][y][x] = (short) (planes == 3 ? 1000 * (p + 1) : 1000 * (1 + (x % 2) + (y % 2)));
        File f = dir.resolve("f" + planes + ".fits").toFile();
        try (Fits fits = new Fits()) {
            // A single plane is written as a 2D image, and only the cube as a 3D image.
            BasicHDU<?> hdu = Fits.makeHDU(planes == 1 ? d[0] : d);
            if (bayer != null)
                hdu.getHeader().addValue("BAYERPAT", bayer, "");
            fits.addHDU(hdu);
            fits.write(f);
        }
        return FitsImageData.getImageRawData(f.getAbsolutePath());
    }

    static RGB pixel(ImageData image, int x, int y) {
        // Pixels are read back through the palette, which turns the stored pixel value into an RGB
        // for the assertion.
        return image.palette.getRGB(image.getPixel(x, y));
    }

    @Test
    void debayersTheTileToItsColoursEverywhere() throws Exception {
        ImageRawData cfa = frame(1, "RGGB");
        // Over 0 to 3000, the levels become 1000 to 85, 2000 to 170 and 3000 to 255.
        Stretch toLevel = init(new LinearStretch(), new double[] { 0, 3000 }, 0, 3000);
        ImageData image = new CfaDebayerToRGBData().convert(cfa, false, toLevel);
        // The points are away from the border and cover both parities of x and y, so every site of
        // the tile must debayer to the same full colour.
        for (int[] p : new int[][] { { 2, 2 }, { 3, 2 }, { 2, 3 }, { 5, 3 } })
            assertEquals(new RGB(85, 170, 255), pixel(image, p[0], p[1]), p[0] + "," + p[1]);
        // the same samples read as BGGR swap red and blue
        assertEquals(new RGB(255, 170, 85), pixel(new CfaDebayerToRGBData().convert(frame(1, "BGGR"), false, toLevel), 3, 3));
    }

    @Test
    void luminanceWeighsThePlanes() throws Exception {
        ImageRawData rgb = frame(3, null);
        Stretch toLevel = init(new LinearStretch(), new double[] { 0, 3000 }, 0, 3000);
        ImageData image = new CompositeRGBToLuminanceData(Constants.LUMINANCE_WEIGHTS).convert(rgb, false, toLevel);
        // The weighted sum is 212.6 + 1430.4 + 216.6 = 1859.6, which the converter must map to
        // round(1859.6 / 3000 * 255) = 158.
        double l = 0.2126 * 1000 + 0.7152 * 2000 + 0.0722 * 3000;
        assertEquals(Math.round(l / 3000 * 255), pixel(image, 4, 3).red);
        // Plane 0 is flat at 1000, so LayerToImageData(0) gives the grey level 85 in all three
        // channels.
        assertEquals(new RGB(85, 85, 85), pixel(new LayerToImageData(0).convert(rgb, false, toLevel), 4, 3));
    }
}
