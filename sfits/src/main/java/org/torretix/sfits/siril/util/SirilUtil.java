/*
 * Runs the external siril-cli on script files written here. siril-cli is looked up on PATH, or
 * taken from the path set by setSirilCli (the --sirilPath option). Single-image results are
 * written into the working directory; merged sequences go where the OutputTarget says.
 */
package org.torretix.sfits.siril.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.torretix.sfits.exception.OperationFailedException;
import org.torretix.sfits.exception.UnableLaunchSirilException;
import org.torretix.sfits.siril.SequenceImporter;

public class SirilUtil {

    private static String sirilCli = "siril-cli";

    public static void setSirilCli(String path) {
        sirilCli = path;
    }

    public static File getWorkingDir() {
        return new File(System.getProperty("java.io.tmpdir"), "stackedfits-siril");
    }

    /**
     * The executable file of siril-cli, or null: a name with a path separator is taken as a path,
     * a bare name is searched in the PATH directories.
     */
    static File findSirilCli() {
        if (sirilCli.contains(File.separator) || sirilCli.contains("/")) {
            File file = new File(sirilCli);
            return file.isFile() && file.canExecute() ? file : null;
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            for (String name : List.of(sirilCli, sirilCli + ".exe")) {
                File file = new File(dir, name);
                if (file.isFile() && file.canExecute()) {
                    return file;
                }
            }
        }
        return null;
    }

    public static boolean sirilAvailable() {
        return findSirilCli() != null;
    }

    public static SirilScriptResult autostretch(File srcFile) throws UnableLaunchSirilException, OperationFailedException, IOException {
        String name = baseName(srcFile) + "_autostretch";
        String script = "requires 1.2.0\n"
            + "load " + quote(srcFile.getAbsolutePath()) + "\n"
            + "autostretch\n"
            + "save " + quote(name) + "\n"
            + "close\n";
        return runScript(getWorkingDir(), script, new File(getWorkingDir(), name + ".fit"));
    }

    public static SirilScriptResult debayer(File srcFile) throws UnableLaunchSirilException, OperationFailedException, IOException {
        String script = "requires 1.2.0\n"
            + "calibrate_single " + quote(srcFile.getAbsolutePath()) + " -debayer -prefix=debayer_\n";
        return runScript(getWorkingDir(), script, new File(getWorkingDir(), "debayer_" + baseName(srcFile) + ".fit"));
    }

    /**
     * The sequences are first linked (or copied) into the output directory under fresh prefixes,
     * because Siril merges sequences of its working directory; the merged .seq file is returned.
     */
    public static File merge(List<File> seqFiles, OutputTarget outputTarget) throws UnableLaunchSirilException, OperationFailedException, IOException {
        List<String> names = new ArrayList<>();
        for (File seqFile : seqFiles) {
            SequenceImporter.Result imported = SequenceImporter.importSequence(seqFile.toPath(), outputTarget.directory.toPath());
            names.add(imported.prefix);
        }
        String script = "requires 1.2.0\n"
            + "merge " + String.join(" ", names) + " " + outputTarget.sequenceName + "\n";
        return runScript(outputTarget.directory, script, outputTarget.getSeqFile()).resultFile;
    }

    /**
     * Writes the script into the working directory and runs siril-cli on it there. A non-zero
     * exit or a missing result file is a failed operation whose message carries Siril's output.
     */
    public static SirilScriptResult runScript(File workingDir, String script, File resultFile) throws UnableLaunchSirilException, OperationFailedException, IOException {
        File cli = findSirilCli();
        if (cli == null) {
            throw new UnableLaunchSirilException();
        }
        Files.createDirectories(workingDir.toPath());
        Path scriptFile = Files.createTempFile(workingDir.toPath(), "script", ".ssf");
        Files.writeString(scriptFile, script, StandardCharsets.UTF_8);
        Files.deleteIfExists(resultFile.toPath());
        ProcessBuilder pb = new ProcessBuilder(cli.getAbsolutePath(), "-d", workingDir.getAbsolutePath(), "-s", scriptFile.toString());
        pb.directory(workingDir);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("siril-cli interrupted", e);
        } finally {
            Files.deleteIfExists(scriptFile);
        }
        if (exitCode != 0) {
            throw new OperationFailedException("siril-cli exited with " + exitCode + ":\n" + output);
        }
        if (!resultFile.isFile()) {
            throw new OperationFailedException("siril-cli did not create " + resultFile + ":\n" + output);
        }
        return new SirilScriptResult(workingDir, script, resultFile, exitCode, output);
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String quote(String arg) {
        return arg.contains(" ") ? "\"" + arg + "\"" : arg;
    }
}
