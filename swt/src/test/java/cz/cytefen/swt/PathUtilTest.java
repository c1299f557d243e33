/*
 * Checks the path string helpers on fixed examples, and checks in a temporary folder that the
 * unique-filename helper returns a free name as is and numbers a taken one.
 */
package cz.cytefen.swt;

import static org.junit.jupiter.api.Assertions.*;

import cz.cytefen.file.PathUtil;
import cz.cytefen.file.UniqueFilenameUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilTest {

    @Test
    void splitsFolderNameAndSuffix() {
        assertArrayEquals(new String[] {"/data/m31", "light.fits"}, PathUtil.parseFullPath("/data/m31/light.fits"));
        // The suffix keeps its dot, and "*" passes through as the name part.
        assertArrayEquals(new String[] {"/data/m31/light", ".fits"}, PathUtil.parseFullPathSuffix("/data/m31/light.fits"));
        assertArrayEquals(new String[] {"*", ".png"}, PathUtil.parseFullPathSuffix("*.png"));
        // A dot inside a folder name is not a suffix, so the suffix is empty here and
        // getSuffixOrNull gives null.
        assertArrayEquals(new String[] {"/data/m.31/light", ""}, PathUtil.parseFullPathSuffix("/data/m.31/light"));
        assertNull(PathUtil.getSuffixOrNull("/data/m.31/light"));
        assertArrayEquals(new String[] {"light", ".fit"}, PathUtil.getNameAndSuffixOrEmpty("/d/light.fit"));
        assertEquals("light.lst", PathUtil.replaceSuffix("light.fits", ".lst"));
    }

    @Test
    void nonexistingFileNumbersTakenNames(@TempDir Path dir) throws Exception {
        File free = new File(dir.toFile(), "bad.lst");
        assertEquals(free, UniqueFilenameUtil.nonexistingFile(free.toString()));
        Files.createFile(free.toPath());
        Files.createFile(dir.resolve("bad-1.lst"));
        // With bad.lst and bad-1.lst both taken, the next number, 2, goes before the suffix.
        assertEquals(new File(dir.toFile(), "bad-2.lst"), UniqueFilenameUtil.nonexistingFile(free.toString()));
    }
}
