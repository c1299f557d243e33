/*
 * Finds a file name that does not exist yet by numbering the name before its suffix.
 */
package cz.cytefen.file;

import java.io.File;

public class UniqueFilenameUtil {

    /** @return the path itself when no file is there, else the first free "name-1.suf", "name-2.suf"... */
    public static File nonexistingFile(String path) {
        File file = new File(path);
        String[] nameSuffix = PathUtil.parseFullPathSuffix(path);
        for (int i = 1; file.exists(); i++) {
            file = new File(nameSuffix[0] + "-" + i + nameSuffix[1]);
        }
        return file;
    }
}
