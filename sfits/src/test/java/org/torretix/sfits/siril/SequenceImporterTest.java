/*
 * Imports a folder of frame files into a working folder as a Siril-style sequence and checks the
 * renamed copies and the S line of the .seq file written. It then re-imports that .seq file, and a
 * hand-written sequence that numbers from 0 and has one frame deselected, into fresh folders.
 * Further tests check the IOException for an empty folder and for a .seq without an S line, and
 * that files are linked or copied from a relative source path, repeatably and without subfolders.
 */
package org.torretix.sfits.siril;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequenceImporterTest {

    @TempDir
    Path dir;

    @Test
    void importFolderThenReimportSeq() throws Exception {
        Path lights = Files.createDirectories(dir.resolve("lights"));
        Path work = Files.createDirectories(dir.resolve("work"));
        // Both .FITS and .fit count as frames, whatever their case, while notes.txt is skipped.
        // The frames are taken in name order, so a.fit becomes frame 00001 and b.FITS becomes
        // frame 00002, both with a .fit extension.
        Files.writeString(lights.resolve("b.FITS"), "B");
        Files.writeString(lights.resolve("a.fit"), "A");
        Files.writeString(lights.resolve("notes.txt"), "x");

        SequenceImporter.Result result = SequenceImporter.importSequenceFromFolder(lights, work);

        // The prefix is the folder name followed by eight hex digits and an underscore, so
        // repeated imports of one folder give different names.
        assertTrue(result.prefix.matches("lights[89A-F][0-9a-f]{7}_"));
        assertEquals("A", Files.readString(work.resolve(result.prefix + "00001.fit")));
        assertEquals("B", Files.readString(work.resolve(result.prefix + "00002.fit")));
        // The .seq file must contain exactly this S line for the new prefix, with numbering from 1
        // and the two frames.
        assertTrue(Files.readAllLines(result.seqFile).contains("S '" + result.prefix + "' 1 2 2 5 -1 6 0 0 0"));

        Path again = Files.createDirectories(dir.resolve("again"));
        SequenceImporter.Result second = SequenceImporter.importSequence(result.seqFile, again, true);
        // With the third argument true, the re-imported frame is a regular file holding the
        // original content, not a symbolic link.
        assertFalse(Files.isSymbolicLink(again.resolve(second.prefix + "00002.fit")));
        assertEquals("B", Files.readString(again.resolve(second.prefix + "00002.fit")));

        // a sequence numbered from 0 with one of its three frames deselected
        for (int i = 0; i < 3; i++)
            Files.writeString(lights.resolve("r_0000" + i + ".fit"), "R" + i);
        Path seq = Files.writeString(lights.resolve("r_.seq"), "S 'r_' 0 3 2 5 -1 6 0 0 0\nL -1\nI 0 1\nI 1 0\nI 2 1\n");
        SequenceImporter.Result third = SequenceImporter.importSequence(seq, Files.createDirectories(dir.resolve("third")), true);
        // Numbering from 0 is shifted by one, so the source file r_00002 ends up as frame 00003 of
        // the import.
        assertEquals("R2", Files.readString(dir.resolve("third").resolve(third.prefix + "00003.fit")));
    }

    @Test
    void emptyFolderAndMissingSLineFail() throws Exception {
        Path empty = Files.createDirectories(dir.resolve("empty"));
        // A folder without frame files is an IOException, not an empty sequence.
        assertThrows(java.io.IOException.class, () -> SequenceImporter.importSequenceFromFolder(empty, dir));
        Path seq = Files.writeString(dir.resolve("bad.seq"), "#no S line\n");
        // The two-argument overload also fails with an IOException when the file has no S line.
        assertThrows(java.io.IOException.class, () -> SequenceImporter.importSequence(seq, dir));
    }

    @Test
    void linkOrCopyFilesFromRelativeSource() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        Files.writeString(src.resolve("f.fit"), "F");
        Files.createDirectories(src.resolve("sub"));
        Path target = dir.resolve("new/target");
        // The source path is made relative to the working directory, so the utility has to resolve
        // it before it links or copies.
        Path relSrc = Path.of("").toAbsolutePath().relativize(src);

        // The target and its missing parent folder "new" are created by the call.
        SymlinkOrCopyUtil.linkOrCopyFiles(relSrc, target);
        assertEquals("F", Files.readString(target.resolve("f.fit")));
        // A second call over an existing target succeeds and leaves the content intact.
        SymlinkOrCopyUtil.linkOrCopyFiles(relSrc, target);
        assertEquals("F", Files.readString(target.resolve("f.fit")));
        // Only regular files are carried over, and the subfolder sub is not.
        assertFalse(Files.exists(target.resolve("sub")));
    }
}
