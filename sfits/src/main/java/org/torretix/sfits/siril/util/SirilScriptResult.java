/*
 * Outcome of one siril-cli run: the working directory, the script text, the file the script
 * produced, and the exit code and output of siril-cli.
 */
package org.torretix.sfits.siril.util;

import java.io.File;

public class SirilScriptResult {
    public final File workingDirectory;
    public final String script;
    public final File resultFile;
    public final int exitCode;
    public final String output;

    public SirilScriptResult(File workingDirectory, String script, File resultFile, int exitCode, String output) {
        this.workingDirectory = workingDirectory;
        this.script = script;
        this.resultFile = resultFile;
        this.exitCode = exitCode;
        this.output = output;
    }
}
