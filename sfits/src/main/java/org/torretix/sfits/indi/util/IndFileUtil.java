/*
 * Provides two file helpers. One writes bytes to a temporary file and then moves it atomically to
 * a name computed from that temporary path. The other scans a directory for names ending in
 * "_<number>.<ext>" and returns the next free counter.
 */
package org.torretix.sfits.indi.util;

import cz.cytefen.function.FunctionCheckException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndFileUtil {
	/**
	 * The callback receives the path of the written temporary file and returns the final path. Any
	 * non-IO exception it throws is wrapped in an IOException.
	 */
	public static Path writeAtomically(byte[] data, Path parentDir, FunctionCheckException<Path, Path> fullPathToResultName) throws IOException {
		// The temporary file is created in the target directory, so the move stays within one file
		// system, which ATOMIC_MOVE relies on.
		Path tempFile = Files.createTempFile(parentDir, "prefix-", ".tmp");
		try {
			Files.write(tempFile, data);
			Path newPath = fullPathToResultName.apply(tempFile);
			Files.move(tempFile, newPath,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			return newPath;
		} catch (IOException e) {
			try {
				// Cleanup is best effort: a failed delete is ignored so that the original
				// IOException is the one rethrown.
				Files.deleteIfExists(tempFile);
			} catch (IOException e1) {
				
			}
			throw e;
		} catch (Exception e) {
			// Best-effort cleanup, as for an IOException above.
			tempFile.toFile().delete();
			throw new IOException(e);
		}
	}

    /**
     * Find next counter for files when any file name can contain optional "_number.ext" at the end.
     * Wrong formatted files (like _string.ext) are simply ignored.
     *
     * @param directory The directory to scan.
     * @param extension The exact extension without dot (e.g. "txt" or "tar.gz").
     * @return The next number to use (highest number found in matching file names + 1).
     * @throws IOException If the directory cannot be accessed.
     * @throws IllegalArgumentException If directory is not a directory.
     */
    public static int findNextCounter(Path directory, String extension) throws IOException {
        if (!Files.isDirectory(directory)) {
            throw new IllegalArgumentException("Not a directory: " + directory);
        }

        // Pattern: anything + _ + digits + . + extension
        // We use the exact extension string, escaped for regex.
        Pattern pattern = Pattern.compile(".*_(\\d+)\\." + Pattern.quote(extension));

        int max = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                Matcher matcher = pattern.matcher(name);
                if (matcher.matches()) {
                    int value;
                    try {
                        value = Integer.parseInt(matcher.group(1));
                    } catch (NumberFormatException e) {
                        // A number beyond the int range (e.g. a timestamp) is ignored too.
                        continue;
                    }
                    if (value > max) {
                        max = value;
                    }
                }
            }
        }
        // For img_3.fits, img_12.fits and img_x.fits with extension "fits", max is 12 and the
        // result is 13. With no matching files, the result is 1.
        return max + 1;
    }
}
