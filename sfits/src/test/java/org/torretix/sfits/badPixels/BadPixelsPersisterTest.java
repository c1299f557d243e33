/*
 * Round-trips a two-pixel map through both text layouts of BadPixelsPersister and checks which
 * malformed or unsupported lines are skipped and reported.
 */
package org.torretix.sfits.badPixels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BadPixelsPersisterTest {
    static final Set<BadPixel> MAP = Set.of(new BadPixel('P', 1, 2, 'H'), new BadPixel('P', 30, 4, 'C'));

    @Test
    void sirilLayoutRoundTripsAndWarnsOnBadLines(@TempDir Path dir) throws Exception {
        String path = dir.resolve("bp.lst").toString();
        BadPixelsPersister.saveSiril(path, MAP);
        Set<String> messages = new HashSet<>();
        assertEquals(MAP, BadPixelsPersister.loadSiril(path, messages));
        assertEquals(Set.of(), messages);

        // Only the first line is valid; the other lines are skipped, and because messages is a
        // set, repeated warnings collapse to two distinct texts.
        Files.writeString(Path.of(path), "P 1 2 H\n\nP x 3 H\nP 4 5\n");
        assertEquals(Set.of(new BadPixel('P', 1, 2, 'H')), BadPixelsPersister.loadSiril(path, messages));
        assertEquals(Set.of("Invalid line - skipped", "Row with invalid columns skipped"), messages);
    }

    @Test
    void pixinsightLayoutKeepsOnlyCoordinatesAndExpandsRuns(@TempDir Path dir) throws Exception {
        String path = dir.resolve("bp.txt").toString();
        BadPixelsPersister.savePixinsight(path, MAP);
        Set<String> messages = new HashSet<>();
        // This layout stores no type, so the cold pixel comes back as hot.
        assertEquals(Set.of(new BadPixel('P', 1, 2, 'H'), new BadPixel('P', 30, 4, 'H')), BadPixelsPersister.loadPixinsight(path, messages));

        // Col 5 10 11 yields column 5 at rows 10 and 11, and row 3 0 1 yields row 3 at columns 0
        // and 1.
        Files.writeString(Path.of(path), "Col 5 10 11\nrow 3 0 1\nPx 7\n");
        assertEquals(Set.of(new BadPixel('P', 5, 10, 'H'), new BadPixel('P', 5, 11, 'H'), new BadPixel('P', 0, 3, 'H'), new BadPixel('P', 1, 3, 'H')),
                BadPixelsPersister.loadPixinsight(path, messages));
        // The earlier round-trip load must have added no message.
        assertEquals(Set.of("Invalid or unsupported line - skipped"), messages);
    }
}
