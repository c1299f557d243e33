/*
 * Copies or symlinks a set of FITS frames into a working directory under a freshly generated
 * Siril-style prefix, then writes a matching .seq file for them. The frames come from one of three
 * sources: the numbered files that a Siril .seq file implies, an ordered list from the caller, or
 * every .fit/.fits file in a folder. Each public entry point first settles the list of source
 * frames and a base name. It passes the base through generateSequencePrefix to append a random hex
 * tag, then hands both to copyFitsAndCreateSeq, which places the files and writes the sequence
 * file. The class keeps no state between calls.
 */
package org.torretix.sfits.siril;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Imports existing Siril sequences into a new working directory
 * with a randomized sequence prefix.
 */
public class SequenceImporter {

    /**
     * Value returned by every import: the generated prefix shared by the placed frames and the
     * path of the .seq file written for them.
     */
    public static class Result {
        public final String prefix;
        public final Path seqFile;

        public Result(String prefix, Path seqFile) {
            this.prefix = prefix;
            this.seqFile = seqFile;
        }
    }

    /**
     * Imports an existing Siril sequence.
     * FITS files are copied with Siril-style names using a randomized sequence prefix.
     *
     * @param inputSeqFile Path to existing .seq file
     * @param workDir      Directory where the sequence should be copied and renamed
     * @return Result object containing the new random sequence prefix and seq file path
     * @throws IOException if files cannot be copied or parsed
     */
    public static Result importSequence(Path inputSeqFile, Path workDir) throws IOException {
        // Defaults forceCopy to false, so a symlink is tried for each frame before falling back to
        // a copy.
        return importSequence(inputSeqFile, workDir, false);
    }

    /**
     * Imports an existing Siril sequence with option to force copy instead of symlink.
     *
     * @param inputSeqFile Path to existing .seq file
     * @param workDir      Directory where the sequence should be copied and renamed
     * @param forceCopy    If true, always copy files. If false, try symlink first.
     * @return Result object containing the new random sequence prefix and seq file path
     * @throws IOException if files cannot be copied or parsed
     */
    public static Result importSequence(Path inputSeqFile, Path workDir, boolean forceCopy) throws IOException {
        // The frame list is rebuilt from the original prefix on the S line; the new prefix only
        // names the placed files and the new .seq file.
        List<Path> fitsPaths = parseFitsFromSeq(inputSeqFile);
        String originalPrefix = parsePrefixFromSLine(inputSeqFile);
        String newPrefix = generateSequencePrefix(originalPrefix);
        return copyFitsAndCreateSeq(fitsPaths, workDir, newPrefix, forceCopy);
    }

    /**
     * Imports sequence without an existing .seq file.
     *
     * @param inputFits    List of FITS files (must be already sorted correctly)
     * @param workDir      Directory where the sequence should be copied and renamed
     * @param originalPrefix Original prefix for the sequence
     * @param forceCopy    If true, always copy files. If false, try symlink first.
     * @return Result object containing the new random sequence prefix and seq file path
     * @throws IOException if files cannot be copied
     */
    public static Result importSequence(List<Path> inputFits, Path workDir, String originalPrefix, boolean forceCopy) throws IOException {
        // The list order decides numbering, so the first path becomes frame 00001.
        String newPrefix = generateSequencePrefix(originalPrefix);
        return copyFitsAndCreateSeq(inputFits, workDir, newPrefix, forceCopy);
    }

    /**
     * Imports a Siril sequence by folder name (without .seq file).
     * Scans the folder for .fit and .fits files.
     *
     * @param inputFolder The folder containing FITS files
     * @param workDir     Directory where the sequence should be copied and renamed
     * @return Result object containing the new random sequence prefix and seq file path
     * @throws IOException if files cannot be copied or parsed
     */
    public static Result importSequenceFromFolder(Path inputFolder, Path workDir) throws IOException {
        return importSequenceFromFolder(inputFolder, workDir, false);
    }

    /**
     * Imports a Siril sequence by folder name (without .seq file) with option to force copy.
     * Scans the folder for .fit and .fits files.
     *
     * @param inputFolder The folder containing FITS files
     * @param workDir     Directory where the sequence should be copied and renamed
     * @param forceCopy   If true, always copy files. If false, try symlink first.
     * @return Result object containing the new random sequence prefix and seq file path
     * @throws IOException if files cannot be copied or parsed
     */
    public static Result importSequenceFromFolder(Path inputFolder, Path workDir, boolean forceCopy) throws IOException {
        // Find FITS files in the folder, sorted by path
        List<Path> fitsFiles;
        try (Stream<Path> files = Files.list(inputFolder)) {
            fitsFiles = files
                .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".fit") ||
                             p.getFileName().toString().toLowerCase().endsWith(".fits"))
                .sorted()
                .toList();
        }
        
        // The extension test is case-insensitive, so .FITS files are included. Sorting is by path,
        // so names order lexically: img10.fit sorts before img2.fit and gets the lower frame
        // number. An empty folder raises IOException here instead of producing a zero-image
        // sequence.
        if (fitsFiles.isEmpty()) {
            throw new IOException("No FITS files found in folder: " + inputFolder);
        }

        // Get the folder name as the original prefix
        String folderName = inputFolder.getFileName().toString();
        // The folder's own name seeds the prefix, so a folder named lights yields something like
        // lightsB41c09e2_.
        String prefix = generateSequencePrefix(folderName);

        return copyFitsAndCreateSeq(fitsFiles, workDir, prefix, forceCopy);
    }

    /**
     * Returns the text between the first two single quotes of the first line that, once trimmed,
     * starts with S, a space and a quote. A seq file with no such line raises IOException.
     */
    private static String parsePrefixFromSLine(Path seqFile) throws IOException {
        List<String> lines = Files.readAllLines(seqFile);
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("S '")) {
                int firstQuote = line.indexOf('\'');
                int secondQuote = line.indexOf('\'', firstQuote + 1);
                return line.substring(firstQuote + 1, secondQuote);
            }
        }
        throw new IOException("Could not find S line in seq file: " + seqFile);
    }

    /**
     * Rebuilds the frame paths that the sequence implies instead of listing the directory: for
     * prefix r_, first index 1 and an image count of 3 it returns r_00001.fit through r_00003.fit,
     * resolved in the seq file's own directory.
     */
    private static List<Path> parseFitsFromSeq(Path seqFile) throws IOException {
        List<String> lines = Files.readAllLines(seqFile);
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("S '")) {
                int firstQuote = line.indexOf('\'');
                int secondQuote = line.indexOf('\'', firstQuote + 1);
                String prefix = line.substring(firstQuote + 1, secondQuote);

                // Splits the fields after the closing quote on whitespace: the first index, the
                // image count and then the count of selected images ("1 N N ..." as this class
                // writes it).
                String[] parts = line.substring(secondQuote + 1).trim().split("\\s+");
                int beg = Integer.parseInt(parts[0]);
                int nbImages = Integer.parseInt(parts[1]);

                List<Path> fits = new ArrayList<>();
                Path dir = seqFile.getParent();
                // Numbering starts at the first index and is zero-padded to five digits, the same
                // scheme copyFitsAndCreateSeq uses when it writes frames.
                for (int i = beg; i < beg + nbImages; i++) {
                    String fileName = String.format("%s%05d.fit", prefix, i);
                    fits.add(dir.resolve(fileName));
                }
                return fits;
            }
        }
        throw new IOException("Could not find S line in seq file: " + seqFile);
    }

    /**
     * Generates a new sequence prefix.
     * If input prefix ends with "_", remove it and add only random part + "_".
     * Otherwise append random hex + "_".
     */
    private static String generateSequencePrefix(String originalPrefix) throws IOException {
        // Only one trailing underscore is stripped, so "lights_" and "lights" both give base
        // "lights". A new underscore always follows the tag, e.g. "lights" + "C07a11fe" + "_" =
        // "lightsC07a11fe_".
        String base = originalPrefix.endsWith("_") ? originalPrefix.substring(0, originalPrefix.length() - 1) : originalPrefix;

        // Random hex string with upper-cased first character
        String hexTag = generateHexString();
        // The first hex digit is always 8 to f, so upper-casing turns a letter into A to F and
        // leaves a digit 8 or 9 unchanged.
        hexTag = hexTag.substring(0, 1).toUpperCase() + hexTag.substring(1);
        return base + hexTag + "_";
    }

    /**
     * Generates a 8-character hex string starting with 8-f
     */
    public static String generateHexString() {
        // The first byte is drawn from 128 to 255, so its high hex digit is 8 to f. The other
        // three bytes span 0 to 255, and each %02x keeps two digits, giving eight lowercase hex
        // characters; for example, bytes 200, 5, 17, 254 give "c80511fe".
        Random random = new Random();
        int first = 128 + random.nextInt(128);
        int second = random.nextInt(256);
        int third = random.nextInt(256);
        int fourth = random.nextInt(256);
        return String.format("%02x%02x%02x%02x", first, second, third, fourth);
    }

    private static Result copyFitsAndCreateSeq(List<Path> fitsPaths, Path workDir, String prefix, boolean forceCopy) throws IOException {
        List<Path> copiedPaths = new ArrayList<>();
        int index = 1;
        for (Path original : fitsPaths) {
            String fileName = String.format("%s%05d.fit", prefix, index);
            Path target = workDir.resolve(fileName);
            copyOrSymlink(original, target, forceCopy);
            copiedPaths.add(target);
            index++;
        }
        // The .seq name reuses the prefix including its trailing underscore, e.g.
        // lightsC07a11fe_.seq.
        Path seqFile = workDir.resolve(prefix + ".seq");
        try (BufferedWriter bw = Files.newBufferedWriter(seqFile)) {
            bw.write("#Siril sequence file. Contains list of images, selection, registration data and statistics");
            bw.newLine();
            int nbImages = copiedPaths.size();
            // The image count is written twice after the leading 1. parseFitsFromSeq reads the
            // first of these as the frame count when such a file is imported again.
            bw.write(String.format("S '%s' 1 %d %d 5 -1 6 0 0 0", prefix, nbImages, nbImages));
            bw.newLine();
            bw.write("L -1");
            bw.newLine();
            for (int i = 1; i <= nbImages; i++) {
                bw.write("I " + i + " 1");
                bw.newLine();
            }
        }
        return new Result(prefix, seqFile);
    }

    /**
     * Creates a symbolic link to the source file, or copies the file if symlink fails.
     * 
     * @param source Source file path
     * @param target Target path where link/copy should be created
     * @param forceCopy If true, always copy instead of trying symlink
     * @return The actual path created (may be a copy if symlink failed)
     */
    private static Path copyOrSymlink(Path source, Path target, boolean forceCopy) throws IOException {
        // Both Files.copy and Files.createSymbolicLink return target, so the result is target on
        // every path.
        if (forceCopy) {
            // User requested copy, always copy regardless of symlink support
            return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
        
        // The link points at the absolute source path, so it does not depend on the current
        // directory. Any failure, including FileAlreadyExistsException when target already exists,
        // falls back to a copy that overwrites target.
        try {
            // Try to create symbolic link first
            return Files.createSymbolicLink(target, source.toAbsolutePath());
        } catch (UnsupportedOperationException | IOException | SecurityException e) {
            // Symlink failed or not supported, fall back to copy
            return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Runs a folder import with fixed Windows paths and prints the resulting prefix and .seq path.
     */
    public static void main(String[] args) throws Exception {
        // Example usage - import sequence from folder without needing .seq file
        Path inputFolder = Path.of("C:\\Users\\observer\\temp\\albireohcg\\lights\\");
        Path workDir = Path.of("C:\\Users\\observer\\temp\\albireoout\\");

        Result result = importSequenceFromFolder(inputFolder, workDir, false);
        System.out.println("Sequence prefix: " + result.prefix);
        System.out.println("Seq file: " + result.seqFile);

        System.out.println(result.prefix);
    }
}
