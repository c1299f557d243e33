/*
 * Runs SirilUtil against a siril-cli script found by a relative path, or against a path that does
 * not exist, and checks the results. One test merges two imported sequences into one output
 * sequence, and the others check how a missing executable and a failing script are reported. The
 * executable is a static setting of SirilUtil, which each test sets as needed and which reset
 * restores after each test.
 */
package org.torretix.sfits.siril.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nom.tam.fits.Fits;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torretix.sfits.exception.OperationFailedException;
import org.torretix.sfits.exception.UnableLaunchSirilException;
import org.torretix.sfits.siril.SequenceImporter;

class SirilUtilTest {

    /**
     * The relative path only resolves when the working directory is the sfits module.
     */
    private static final String STUB = "../stubs/siril/siril-cli";

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // The executable setting is static and shared by all tests, so it is restored to the plain
        // command name after each one.
        SirilUtil.setSirilCli("siril-cli");
    }

    /**
     * Writes an 8x8 16-bit frame in which the values change by column and by the parity of x and
     * y, like a colour filter mosaic. For example, (0,0) is 100, (1,0) is 610, (0,1) is 1100 and
     * (1,1) is 1610.
     */
    static File cfa(Path file) throws Exception {
        short[][] data = new short[8][8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                data[y][x] = (short) (100 + 10 * x + (x % 2) * 500 + (y % 2) * 1000);
            }
        }
        try (Fits fits = new Fits()) {
            fits.addHDU(Fits.makeHDU(data));
            fits.write(file.toFile());
        }
        return file.toFile();
    }

    @Test
    void mergeTwoSequences() throws Exception {
        SirilUtil.setSirilCli(STUB);
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        Files.createDirectories(dir.resolve("out"));
        cfa(dir.resolve("a/1.fits"));
        cfa(dir.resolve("a/2.fits"));
        cfa(dir.resolve("b/1.fits"));
        // Each folder is imported into itself, giving sequences of two and one frames.
        SequenceImporter.Result a = SequenceImporter.importSequenceFromFolder(dir.resolve("a"), dir.resolve("a"));
        SequenceImporter.Result b = SequenceImporter.importSequenceFromFolder(dir.resolve("b"), dir.resolve("b"));

        File merged = SirilUtil.merge(List.of(a.seqFile.toFile(), b.seqFile.toFile()), new OutputTarget(dir.resolve("out/all.seq").toString()));

        assertEquals(dir.resolve("out/all.seq").toFile(), merged);
        // The merged sequence takes its name, 'all_', from the output file, numbers from 1 and
        // holds all three frames.
        assertTrue(Files.readString(merged.toPath()).contains("S 'all_' 1 3 3"));
        // The output frames are written next to the .seq file, the third one included.
        assertTrue(Files.isRegularFile(dir.resolve("out/all_00003.fit")));
    }

    @Test
    void missingSirilIsUnavailableAndRefused() throws Exception {
        SirilUtil.setSirilCli(dir.resolve("siril-cli").toString());
        // The executable is checked before any script runs: a path to a file that does not exist
        // makes SirilUtil report Siril as unavailable.
        assertFalse(SirilUtil.sirilAvailable());
        // The input file is valid, so the exception comes only from the missing executable.
        assertThrows(UnableLaunchSirilException.class, () -> SirilUtil.autostretch(cfa(dir.resolve("x.fits"))));
    }

    @Test
    void failingScriptReportsSirilOutput() {
        SirilUtil.setSirilCli(STUB);
        // The input file does not exist, so the script run by the executable fails. The exception
        // message has to carry both the exit code and the error line that the executable printed.
        OperationFailedException e = assertThrows(OperationFailedException.class, () -> SirilUtil.autostretch(dir.resolve("none.fits").toFile()));
        assertTrue(e.getMessage().contains("exited with 1"));
        assertTrue(e.getMessage().contains("Error in line"));
    }
}
