/*
 * Output sequence given as a path of a .seq file: the directory it goes to and the sequence name
 * (the file name without .seq), as Siril commands name sequences.
 */
package org.torretix.sfits.siril.util;

import java.io.File;

public class OutputTarget {
    public final File directory;
    public final String sequenceName;

    public OutputTarget(String outputFile) {
        File file = new File(outputFile.trim()).getAbsoluteFile();
        this.directory = file.getParentFile();
        String name = file.getName();
        this.sequenceName = name.toLowerCase().endsWith(".seq") ? name.substring(0, name.length() - 4) : name;
    }

    public File getSeqFile() {
        return new File(directory, sequenceName + ".seq");
    }
}
