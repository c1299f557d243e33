/*
 * Reads and writes bad pixel maps as plain text in two layouts, Siril and Pixinsight, converting
 * each line to or from a BadPixel with range, x, y and type. The loaders read the whole file and
 * skip blank lines. They turn bad lines into warnings in the caller's messages set instead of
 * failing, so line content alone does not make them throw. The savers join one line per pixel and
 * overwrite the target file.
 */
package org.torretix.sfits.badPixels;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Persister for various bad pixels map files.
 */
public class BadPixelsPersister {

    /**
     * Import bad pixels map - siril format with columns: range, x, y coordinates, type.
     *
     * @param path   path to the file
     * @param messages collects warnings about skipped lines
     * @return set of bad pixels, never null, but maybe empty
     * @throws IOException IO exception
     */
    public static Set<BadPixel> loadSiril(String path, Set<String> messages) throws IOException {
        Set<BadPixel> badPixels = new HashSet<>();
        List<String> lines = Files.readAllLines(Paths.get(path));
            for (String line : lines) {
                if (line.isBlank()) {
                    continue;
                }
                String[] split = line.split("\\s+");
                // Each line needs exactly four whitespace-separated tokens; others are skipped
                // with a warning.
                if (split.length != 4) {
                    messages.add("Row with invalid columns skipped");
                    continue;
                }
                try {
                    // Only the first character of the range and type tokens is used, so "P 12 34
                    // H" gives range 'P', x 12, y 34 and type 'H'. A non-numeric coordinate is
                    // caught and reported, and duplicates collapse in the set.
                    char range = split[0].charAt(0);
                    char type = split[3].charAt(0);
                    int x = Integer.parseInt(split[1]);
                    int y = Integer.parseInt(split[2]);
                    BadPixel badPixel = new BadPixel(range, x, y, type);
                    badPixels.add(badPixel);
                } catch (Exception e) {
                    messages.add("Invalid line - skipped");
                    continue;
                }
            }
            return badPixels;
    }
    
    public static Set<BadPixel> loadPixinsight(String path, Set<String> messages) throws IOException {
        Set<BadPixel> badPixels = new HashSet<>();
        List<String> lines = Files.readAllLines(Paths.get(path));
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            try {
                String[] split = line.split("\\s+");
                // Keywords match case-insensitively. Px adds one point, while Col x y1 y2 and Row
                // y x1 x2 add inclusive runs; for example, Col 5 10 12 gives (5,10), (5,11) and
                // (5,12). Every point gets range 'P' and type 'H'. Other keywords are ignored
                // without a message, and missing tokens throw into the catch.
                if ("px".equalsIgnoreCase(split[0])) {
                    int x = Integer.parseInt(split[1]);
                    int y = Integer.parseInt(split[2]);
                    BadPixel badPixel = new BadPixel('P', x, y, 'H');
                    badPixels.add(badPixel);
                } else if ("col".equalsIgnoreCase(split[0])) {
                    int x = Integer.parseInt(split[1]);
                    int y1 = Integer.parseInt(split[2]);
                    int y2 = Integer.parseInt(split[3]);
                    // If the start exceeds the end, no point is added.
                    for (int i = y1; i <= y2; i++) {
                        BadPixel badPixel = new BadPixel('P', x, i, 'H');
                        badPixels.add(badPixel);
                    }
                } else if ("row".equalsIgnoreCase(split[0])) {
                    int y = Integer.parseInt(split[1]);
                    int x1 = Integer.parseInt(split[2]);
                    int x2 = Integer.parseInt(split[3]);
                    for (int i = x1; i <= x2; i++) {
                        BadPixel badPixel = new BadPixel('P', i, y, 'H');
                        badPixels.add(badPixel);
                    }
                }
            } catch (Exception e) {
                messages.add("Invalid or unsupported line - skipped");
                continue;
            }
        }
        return badPixels;
    }

    public static void saveSiril(String path, Set<BadPixel> badPixels) throws IOException {
        // Writes one "range x y type" line per pixel with no trailing newline, in the set's
        // iteration order; an empty set writes an empty file.
        String str = badPixels.stream().map(bp -> bp.range + " " + bp.x + " " + bp.y + " " + bp.type).collect(Collectors.joining("\n"));
        Files.writeString(Paths.get(path), str, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public static void savePixinsight(String path, Set<BadPixel> badPixels) throws IOException {
        // Only x and y are written, so range and type are lost and reloading yields hot single
        // pixels.
        String str = badPixels.stream().map(bp -> "Px " + bp.x + " " + bp.y).collect(Collectors.joining("\n"));
        Files.writeString(Paths.get(path), str, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }
}
