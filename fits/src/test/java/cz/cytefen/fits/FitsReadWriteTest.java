/*
 * Round-trip tests for image reading and writing. The write helper saves small arrays as
 * single-HDU FITS files in a JUnit temporary directory, using nom.tam. The tests read those files
 * back through ImageRawDataIO or FitsImageData. They check the flat pixel order, value ranges and
 * sample types, header access, cropping, saving in every sample type, and how errors are wrapped.
 * One test also reads a PNG through the same entry point.
 */
package cz.cytefen.fits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.cytefen.fits.header.InconsistentFitsException;
import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.image.ImageRawDataIO;
import cz.cytefen.fits.image.ValuesRange.Type;
import cz.cytefen.fits.util.FitsFilesUtil;
import cz.cytefen.fits.util.FitsUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FitsReadWriteTest {
    @TempDir
    Path dir;

    /**
     * Cards are alternating key and value pairs. A String or Integer value is added as that type,
     * and any other value is cast to Double, so another type fails with ClassCastException. An odd
     * number of arguments runs past the array end.
     */
    private String write(String name, Object data, Object... cards) throws Exception {
        BasicHDU<?> hdu = Fits.makeHDU(data);
        for (int i = 0; i < cards.length; i += 2) {
            Object v = cards[i + 1];
            if (v instanceof String s) hdu.getHeader().addValue((String) cards[i], s, null);
            else if (v instanceof Integer n) hdu.getHeader().addValue((String) cards[i], n, null);
            else hdu.getHeader().addValue((String) cards[i], (Double) v, null);
        }
        // This COMMENT card lets the crop test check that comments survive the copy.
        hdu.getHeader().insertComment("made by test");
        File file = dir.resolve(name).toFile();
        try (Fits fits = new Fits()) {
            fits.addHDU(hdu);
            fits.write(file);
        }
        return file.getPath();
    }

    @Test
    void readsMono16WithBzeroAndHeader() throws Exception {
        // Shorts are stored signed, and BZERO 32768 shifts them onto 0..65535: -32768 becomes 0,
        // 32767 becomes 65535, -32000 becomes 768 and 100 becomes 32868.
        short[][] raw = { { -32768, 0, 32767 }, { -32000, 100, 1 } };
        String path = write("mono.fits", raw, "BZERO", 32768, "OBJECT", "M 31", "EXPTIME", 30.5);
        ImageRawData d = ImageRawDataIO.getImageRawData(path);
        assertEquals(3, d.widthHeightDepth.width);
        assertEquals(2, d.widthHeightDepth.height);
        assertEquals(1, d.widthHeightDepth.depth);
        // The flat data holds row 0 and then row 1, in stored order.
        assertArrayEquals(new double[] { 0, 32768, 65535, 768, 32868, 32769 }, d.data);
        assertEquals(Type.SHORT, d.valuesRange.getType());
        assertEquals(0, d.valuesRange.getFrom());
        assertEquals(65535, d.valuesRange.getTo());
        assertEquals("M 31", d.fitsHeaderInfo.getString("OBJECT"));
        assertEquals(30.5, d.fitsHeaderInfo.getDouble("EXPTIME"));
        assertEquals(3, d.fitsHeaderInfo.getInt("NAXIS1", 0));
        // A FITS read reports a flip, while the PNG read at the end of this class does not.
        assertTrue(d.fitsHeaderInfo.isArrayFlip());
    }

    @Test
    void readsFloatWithScannedRange() throws Exception {
        String path = write("float.fit", new float[][] { { -1.5f, 0f }, { 2.25f, 10f } });
        ImageRawData d = FitsImageData.getImageRawData(path);
        assertArrayEquals(new double[] { -1.5, 0, 2.25, 10 }, d.data);
        assertEquals(Type.FLOAT, d.valuesRange.getType());
        assertEquals(-1.5, d.valuesRange.getFrom());
        assertEquals(10, d.valuesRange.getTo());
    }

    @Test
    void readsRgbCubeAndCropsItWithoutWcs() throws Exception {
        // Each sample is 100·z + 10·y + x, so a value names its plane, row and column; for
        // example, 231 is plane 2, row 3, column 1.
        short[][][] raw = new short[3][4][3];
        for (int z = 0; z < 3; z++)
            for (int y = 0; y < 4; y++)
                for (int x = 0; x < 3; x++)
                    raw[z][y][x] = (short) (100 * z + 10 * y + x);
        String path = write("rgb.fits", raw, "CRPIX1", 2.0, "CTYPE1", "RA---TAN", "OBJECT", "NGC 1");
        ImageRawData d = ImageRawDataIO.getImageRawData(path);
        assertEquals(3, d.widthHeightDepth.depth);
        assertArrayEquals(new double[] { 200, 201, 202, 210, 211, 212, 220, 221, 222, 230, 231, 232 }, d.getData(2));

        // no ROWORDER means bottom-up, so topY 0 counts from the last stored row
        String out = dir.resolve("crop.fits").toString();
        // The file is 4 rows high. Counting topY 0 from the last stored row, a height of 2 covers
        // stored rows 2 and 3, and left 1 with width 2 covers columns 1 and 2. Plane 1 therefore
        // gives 121, 122, 131, 132.
        FitsFilesUtil.cropFit(path, out, 1, 0, 2, 2);
        ImageRawData c = ImageRawDataIO.getImageRawData(out);
        assertEquals(2, c.widthHeightDepth.width);
        assertEquals(2, c.widthHeightDepth.height);
        assertEquals(3, c.widthHeightDepth.depth);
        assertArrayEquals(new double[] { 121, 122, 131, 132 }, c.getData(1));
        // The crop drops the WCS keys but keeps other cards and comments.
        assertFalse(c.fitsHeaderInfo.containsKey("CRPIX1"));
        assertFalse(c.fitsHeaderInfo.containsKey("CTYPE1"));
        assertEquals("NGC 1", c.fitsHeaderInfo.getString("OBJECT"));
        assertTrue(c.fitsHeaderInfo.items.stream().anyMatch(i -> "made by test".equals(i.getComment())));
    }

    @Test
    void savesEachTypeAndReadsBack() throws Exception {
        // The source samples are 0, 0.5, 100 and 200. Each Type is saved from the same data and
        // then read back.
        ImageRawData d = FitsImageData.getImageRawData(write("src.fits", new float[][] { { 0f, 0.5f }, { 100f, 200f } }));
        for (Type type : Type.values()) {
            String out = dir.resolve(type + ".fits").toString();
            FitsImageData.saveImageRawData(out, d, type);
            ImageRawData back = FitsImageData.getImageRawData(out);
            assertEquals(type, back.valuesRange.getType());
            // byte keeps 255 levels over 0..200, the others are exact enough
            double tolerance = type == Type.BYTE ? 0.5 : 1e-2;
            for (int i = 0; i < 4; i++) {
                assertEquals(d.data[i], back.data[i], tolerance, type.toString());
            }
        }
    }

    @Test
    void cropLoaderShiftsReferencePixel() throws Exception {
        // The array float[4][5] is 5 wide and 4 high. The sizes 3 and 2 show that the arguments
        // (1, 1, 4, 3) act as corners with exclusive far ends, and CRPIX moves by the left and top
        // offsets: 3.5 − 1 = 2.5 and 2.0 − 1 = 1.0.
        String path = write("wcs.fits", new float[4][5], "CRPIX1", 3.5, "CRPIX2", 2.0);
        ImageRawData c = FitsImageData.getImageRawData(path, 1, 1, 4, 3);
        assertEquals(3, c.widthHeightDepth.width);
        assertEquals(2, c.widthHeightDepth.height);
        assertEquals(2.5, c.fitsHeaderInfo.getDouble("CRPIX1"));
        assertEquals(1.0, c.fitsHeaderInfo.getDouble("CRPIX2"));
        assertEquals(2, c.fitsHeaderInfo.getInt("NAXIS2", 0));
        // Here the far x of 6 lies beyond the width of 5.
        assertThrows(IllegalArgumentException.class, () -> FitsImageData.getImageRawData(path, 3, 0, 6, 2));
    }

    @Test
    void brokenFilesRaiseErrors() throws Exception {
        // a header-only file has an image HDU without axes
        File empty = dir.resolve("empty.fits").toFile();
        try (Fits fits = new Fits()) {
            fits.addHDU(Fits.makeHDU((Object) null));
            fits.write(empty);
        }
        // Header inconsistencies reach the caller as an IOException whose cause is the
        // InconsistentFitsException.
        IOException e = assertThrows(IOException.class, () -> FitsImageData.getImageRawData(empty.getPath()));
        assertInstanceOf(InconsistentFitsException.class, e.getCause());
        IOException missing = assertThrows(IOException.class, () -> FitsImageData.getImageRawData(dir.resolve("none.fits").toString()));
        assertTrue(missing.getMessage().contains("doesn't exist"));

        // An empty header has no BITPIX, which throws, while a missing BSCALE defaults to 1. A
        // BZERO that is not a number throws.
        Header header = new Header();
        assertThrows(InconsistentFitsException.class, () -> FitsUtil.getBitpix(header));
        assertEquals(1d, FitsUtil.getBscale(header));
        header.addValue("BZERO", "abc", null);
        assertThrows(InconsistentFitsException.class, () -> FitsUtil.getBzero(header));
    }

    @Test
    void readsCommonImageAsPlanarTopDown() throws Exception {
        // Pixel (0,0) has R 10, G 20 and B 30, pixel (1,1) has 200 in each channel, and the rest
        // are 0. The expected data holds the R plane, then G, then B, each in top-down row order.
        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x0A141E);
        img.setRGB(1, 1, 0xC8C8C8);
        File png = dir.resolve("img.png").toFile();
        ImageIO.write(img, "png", png);
        ImageRawData d = ImageRawDataIO.getImageRawData(png.getPath());
        assertEquals(3, d.widthHeightDepth.depth);
        assertArrayEquals(new double[] { 10, 0, 0, 200, 20, 0, 0, 200, 30, 0, 0, 200 }, d.data);
        assertEquals(Type.BYTE, d.valuesRange.getType());
        assertEquals(200, d.valuesRange.getTo());
        assertFalse(d.fitsHeaderInfo.isArrayFlip());
    }
}
