/*
 * Mirrors the regular files directly inside one directory into another, creating the target
 * directory when missing. Each file is linked under its own name, or copied when the link cannot
 * be made.
 */
package org.torretix.sfits.siril;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class SymlinkOrCopyUtil {
	public static void linkOrCopyFiles(Path sourceDir, Path targetDir) throws IOException {
		if (!Files.exists(targetDir)) {
			Files.createDirectories(targetDir);
		}
		try (Stream<Path> files = Files.list(sourceDir)) {
			files.filter(path -> Files.isRegularFile(path)).forEach(file -> {
				Path link = targetDir.resolve(file.getFileName());
				try {
					// An existing link name or an unsupported file system sends the file to an
					// overwriting copy. A failed copy is only reported on standard error, and the
					// remaining files are still processed.
					Files.createSymbolicLink(link, file.toAbsolutePath());
				} catch (UnsupportedOperationException | IOException e) {
					try {
						Files.copy(file, link, StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException copyEx) {
						System.err.println("Failed to copy: " + file + " -> " + copyEx.getMessage());
					}
				}
			});
		}
	}

	public static void main(String[] args) throws IOException {
		// Example usage
		Path source = Paths.get("C:\\Users\\observer\\temp\\test7\\");
		Path target = Paths.get("C:\\Users\\observer\\temp\\test8\\");

		linkOrCopyFiles(source, target);
	}
}
