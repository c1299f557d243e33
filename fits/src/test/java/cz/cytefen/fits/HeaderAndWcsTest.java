/*
 * Tests for header text parsing with FitsHeaderParserUtil and FitsHeaderInfo, and for pixel-to-sky
 * conversion by WcsTransformer with TAN and AIT projections. They also check that FitsRotationUtil
 * gives the same angle from CD, PC and CROTA keys, and which ICRS conversion RaDecToIcrsFactory
 * picks for a given RADESYS and EQUINOX.
 */
package cz.cytefen.fits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsHeaderItem;
import cz.cytefen.fits.util.FitsHeaderParserUtil;
import cz.cytefen.fits.wcs.FitsRotationUtil;
import cz.cytefen.fits.wcs.WcsTransformer;
import cz.cytefen.fits.wcs.sys.Fk5ToIcrsUniversal;
import cz.cytefen.fits.wcs.sys.IcrsToIcrs;
import cz.cytefen.fits.wcs.sys.MissingRadesysException;
import cz.cytefen.fits.wcs.sys.RaDecToIcrsFactory;
import cz.cytefen.fits.wcs.sys.UnsupporteRadesysException;
import cz.cytefen.math.astro.RaDec;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeaderAndWcsTest {

    /**
     * Padding to 80 characters lets concatenated cards split on card boundaries when the text has
     * no newline.
     */
    private static String card(String text) {
        return String.format("%-80s", text);
    }

    /**
     * Builds a header from key and value pairs, all held as strings and without comments.
     */
    private static FitsHeaderInfo header(String... keyValues) {
        List<FitsHeaderItem> items = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            items.add(new FitsHeaderItem(keyValues[i], keyValues[i + 1], null));
        }
        return new FitsHeaderInfo(items);
    }

    @Test
    void parsesHeaderCards() {
        // The END card stops parsing, so GAIN is never read. Four items remain: OBJECT, NAXIS1,
        // EXPTIME and COMMENT.
        String text = card("OBJECT  = 'M 42    '           / target") + card("NAXIS1  =                 1024")
                + card("EXPTIME =                120.5 / seconds") + card("COMMENT plain text")
                + card("END") + card("GAIN    =                  100");
        FitsHeaderInfo h = new FitsHeaderInfo(FitsHeaderParserUtil.getHeaderValuesComments(text));
        assertEquals("M 42", h.getString("OBJECT"));
        assertEquals("target", h.items.get(0).getComment());
        assertEquals(1024, h.getInteger("NAXIS1"));
        assertEquals(120.5, h.getDouble("EXPTIME"));
        assertEquals("plain text", h.items.get(3).getComment());
        assertNull(h.getString("GAIN"));
        assertEquals(-1, h.getInt("GAIN", -1));
        assertEquals(4, h.items.size());
        // one card a line works as well
        assertEquals(2, FitsHeaderParserUtil.getHeaderValuesComments("NAXIS1  = 5\nNAXIS2  = 6\n").size());
        // The default covers only a missing key; a value that is not a number still throws.
        assertThrows(NumberFormatException.class, () -> h.getDouble("OBJECT", 0.0));
    }

    @Test
    void convertsPixelToRaDecByTan() {
        FitsHeaderInfo h = header("NAXIS1", "2000", "NAXIS2", "2000", "CRPIX1", "1000.5", "CRPIX2", "1000.5",
                "CRVAL1", "180.0", "CRVAL2", "0.0", "CTYPE1", "RA---TAN", "CTYPE2", "DEC--TAN",
                "CD1_1", "-0.001", "CD2_1", "0", "CD2_2", "0.001");
        WcsTransformer wcs = new WcsTransformer(h);
        // Pixel 999.5 lands on CRPIX 1000.5, so pixel coordinates here are one less than FITS
        // pixels. An offset of 1000 pixels times 0.001 gives 1°, and TAN turns that into atan(1°
        // in radians). CD1_1 is negative, so RA falls to the east.
        RaDec center = wcs.pixelToWorld(999.5, 999.5);
        assertEquals(180.0, center.ra, 1e-9);
        assertEquals(0.0, center.dec, 1e-9);
        RaDec east = wcs.pixelToWorld(1999.5, 999.5);
        assertEquals(180.0 - Math.toDegrees(Math.atan(Math.toRadians(1))), east.ra, 1e-9);
        RaDec north = wcs.pixelToWorld(999.5, 1999.5);
        assertEquals(Math.toDegrees(Math.atan(Math.toRadians(1))), north.dec, 1e-9);
        assertEquals(0.0, FitsRotationUtil.calcRotationRad(h), 1e-12);
        // Without CTYPE and CRVAL, the constructor throws.
        assertThrows(IllegalArgumentException.class, () -> new WcsTransformer(header("NAXIS1", "10", "NAXIS2", "10")));
    }

    @Test
    void convertsPixelToRaDecByAitAwayFromEquator() {
        WcsTransformer wcs = new WcsTransformer(header("NAXIS1", "360", "NAXIS2", "180", "CRPIX1", "1", "CRPIX2", "1",
                "CRVAL1", "100.0", "CRVAL2", "20.0", "CTYPE1", "RA---AIT", "CTYPE2", "DEC--AIT", "CDELT1", "-1", "CDELT2", "1"));
        // native (90°, 0°) lies at x = 2 / sqrt(1 + cos 45°) rad, native (0°, 60°) at y = 1 rad
        RaDec east = wcs.pixelToWorld(-Math.toDegrees(2 / Math.sqrt(1 + Math.sqrt(0.5))), 0);
        assertEquals(190.0, east.ra, 1e-9);
        assertEquals(0.0, east.dec, 1e-9);
        RaDec north = wcs.pixelToWorld(0, Math.toDegrees(1));
        assertEquals(100.0, north.ra, 1e-9);
        assertEquals(80.0, north.dec, 1e-9);
        // Pixel −170 gives an intermediate x of 170°, which lies beyond the AIT equator's edge at
        // 2√2 rad (about 162°), so there is no sky position and the result is null.
        assertNull(wcs.pixelToWorld(-170, 0));
    }

    @Test
    void givesSameRotationForCdPcAndCrota() {
        // CD1_1 and CD2_1 are −cos 30° and −sin 30° scaled by 0.001. The PC form with CDELT and
        // the CROTA2 form are expected to give the same 330° in radians.
        double cd = FitsRotationUtil.calcRotationRad(header("CD1_1", "-0.0008660254", "CD2_1", "-0.0005"));
        assertEquals(Math.toRadians(330), cd, 1e-6);
        assertEquals(cd, FitsRotationUtil.calcRotationRad(header("PC1_1", "0.8660254", "PC2_1", "-0.5", "CDELT1", "-0.001", "CDELT2", "0.001")), 1e-6);
        assertEquals(cd, FitsRotationUtil.calcRotationRad(header("CROTA2", "30", "CDELT1", "-0.001", "CDELT2", "0.001")), 1e-6);
    }

    @Test
    void picksConversionToIcrs() {
        // FK5 at equinox 2000 needs no change, while equinox 1985 needs precession. A header
        // without RADESYS or EQUINOX throws unless the second argument is true, and an unknown
        // RADESYS always throws.
        assertInstanceOf(IcrsToIcrs.class, RaDecToIcrsFactory.createToIcrsFunction(header("RADESYS", "fk5", "EQUINOX", "2000.0"), false, null));
        assertInstanceOf(Fk5ToIcrsUniversal.class, RaDecToIcrsFactory.createToIcrsFunction(header("EQUINOX", "1985.0"), false, null));
        assertThrows(MissingRadesysException.class, () -> RaDecToIcrsFactory.createToIcrsFunction(header(), false, null));
        assertThrows(UnsupporteRadesysException.class, () -> RaDecToIcrsFactory.createToIcrsFunction(header("RADESYS", "XYZ"), false, null));
        assertInstanceOf(IcrsToIcrs.class, RaDecToIcrsFactory.createToIcrsFunction(header(), true, null));
        // Galactic latitude 90° is the north galactic pole, whose ICRS position is RA 192.85948°
        // and Dec 27.12825°.
        RaDec pole = RaDecToIcrsFactory.createToIcrsFunction(header("RADESYS", "GALACTIC"), false, null).apply(new RaDec(33, 90));
        assertEquals(192.85948, pole.ra, 1e-6);
        assertEquals(27.12825, pole.dec, 1e-6);
        // precessing from equinox 2050 back to 2000 moves (0, 0) south by theta_A, about 1002"
        assertEquals(-0.27835, new Fk5ToIcrsUniversal(2050).apply(new RaDec(0, 0)).dec, 1e-4);
    }
}
