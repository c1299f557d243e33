/*
 * Builds FITS headers from literal 80-column cards and checks what each File Info header form
 * shows. One header fills every field, and another uses other keywords or lacks fields, for which
 * the forms must give null. It then saves a main and a secondary Roi to JSON, loads them back, and
 * checks that strict loading rejects an unknown property and malformed text, while the lenient
 * overload accepts the unknown property.
 */
package org.torretix.sfits.info;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsHeaderParserUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torretix.sfits.info.headForm.BinHeadForm;
import org.torretix.sfits.info.headForm.CcdTempHeadForm;
import org.torretix.sfits.info.headForm.DateObsHeadForm;
import org.torretix.sfits.info.headForm.ExposureHeadForm;
import org.torretix.sfits.info.headForm.GainOffsetHeadForm;
import org.torretix.sfits.info.headForm.ModeHeadForm;
import org.torretix.sfits.loadedFile.selection.MainAndSecSelection;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.selection.SelectionJsonUtil;

/** Header forms of the File Info panel on parsed header cards, and the selection JSON file. */
class InfoRulesTest {

    /**
     * The cards are joined with newlines and parsed into keyword, value and comment triples, which
     * FitsHeaderInfo wraps.
     */
    static FitsHeaderInfo header(String... cards) {
        return new FitsHeaderInfo(FitsHeaderParserUtil.getHeaderValuesComments(String.join("\n", cards)));
    }

    @Test
    void headerFormsFormatEachKindAndHideMissingFields() {
        FitsHeaderInfo full = header("EXPTIME =                 30.0 / s", "GAIN    =                  120", "OFFSET  =                   30",
                "CCD-TEMP=                -9.96", "DATE-OBS= '2024-03-05T21:14:07.123'", "XBINNING=                    2",
                "YBINNING=                    1", "LOWNOISE=                    T", "GAINMODE= 'HCG     '", "END");
        // EXPTIME 30.0 is shown without a fraction, as "30s".
        assertEquals("30s", new ExposureHeadForm().format(full));
        assertEquals("g=120, o=30", new GainOffsetHeadForm().format(full));
        // The CCD temperature is rounded to a whole degree, so -9.96 becomes -10.
        assertEquals("-10℃", new CcdTempHeadForm().format(full));
        // Only the date part of a full DATE-OBS timestamp is shown.
        assertEquals("2024-03-05", new DateObsHeadForm().format(full));
        assertEquals("2x1", new BinHeadForm().format(full));
        // LOWNOISE = T adds "LN", and the GAINMODE string is trimmed of its trailing blanks before
        // it is joined with a hyphen.
        assertEquals("LN-HCG", new ModeHeadForm().format(full));

        // This header uses the keywords EXPOSURE and CCDTEMP instead of EXPTIME and CCD-TEMP, has
        // OFFSET without GAIN, a DATE-OBS of only a year and BINNING instead of XBINNING/YBINNING.
        FitsHeaderInfo other = header("EXPOSURE=            0.0123456", "OFFSET  =                   30", "CCDTEMP =                 -5.0",
                "DATE-OBS= '2024'", "BINNING = '1x1'");
        // A short exposure keeps four significant digits: 0.0123456 becomes 0.01235.
        assertEquals("0.01235s", new ExposureHeadForm().format(other));
        assertEquals("-5℃", new CcdTempHeadForm().format(other));
        // Each of these four forms returns null for the second header, which is how a field is
        // hidden in the panel.
        for (Object hidden : new Object[] { new GainOffsetHeadForm().format(other), new DateObsHeadForm().format(other),
                new BinHeadForm().format(other), new ModeHeadForm().format(other) })
            assertNull(hidden);
    }

    @Test
    void selectionFileRoundTripAndBadFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("sel.json").toFile();
        // The two rectangles use distinct numbers, so a swapped field or a swapped selection would
        // fail the comparison below.
        SelectionJsonUtil.saveToFile(new MainAndSecSelection(new Roi(10, 20, 30, 40), new Roi(1, 2, 3, 4)), file);
        MainAndSecSelection back = SelectionJsonUtil.loadFromFile(file);
        Roi main = back.getMainSelection(), sec = back.getSecondarySelection();
        assertArrayEquals(new int[] { 10, 20, 30, 40, 1, 2, 3, 4 },
                new int[] { main.leftX, main.topY, main.width, main.height, sec.leftX, sec.topY, sec.width, sec.height });

        // The file has a property unknown to the model ("colour") and an incomplete main
        // selection.
        Files.writeString(file.toPath(), "{\"mainSelection\":{\"leftX\":1},\"colour\":\"red\"}");
        RuntimeException e = assertThrows(RuntimeException.class, () -> SelectionJsonUtil.loadFromFile(file));
        // Strict loading names the offending property in its exception message.
        assertTrue(e.getMessage().contains("unknown property colour"), e.getMessage());
        // With the flag set to true, the unknown property is ignored, and the partial main
        // selection still loads with leftX 1.
        assertEquals(1, SelectionJsonUtil.loadFromFile(file, true).getMainSelection().leftX);
        Files.writeString(file.toPath(), "not json");
        // Text that is not JSON also ends in a RuntimeException instead of a checked exception.
        assertThrows(RuntimeException.class, () -> SelectionJsonUtil.loadFromFile(file));
    }
}
