/*
 * Splits path strings: folder and last part, and name and suffix (the suffix keeps its dot, e.g.
 * ".fits"; a name without a dot has the suffix "").
 */
package cz.cytefen.file;

import java.io.File;

public class PathUtil {

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
    }

    /** @return {folder, last part}; the folder is "" when the path has no separator */
    public static String[] parseFullPath(String path) {
        int i = lastSeparator(path);
        return i < 0 ? new String[] {"", path} : new String[] {path.substring(0, i), path.substring(i + 1)};
    }

    /** Same split as parseFullPath, used for a folder and its last folder name. */
    public static String[] parseBeforeAndLast(String path) {
        return parseFullPath(path);
    }

    public static String getLastPartFromPath(String path) {
        return parseFullPath(path)[1];
    }

    /** @return {path without suffix, suffix with its dot or ""}; a dot in a folder name is no suffix */
    public static String[] parseFullPathSuffix(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= lastSeparator(path))
            return new String[] {path, ""};
        return new String[] {path.substring(0, dot), path.substring(dot)};
    }

    /** @return {file name without suffix, suffix or ""} of the last part of the path */
    public static String[] getNameAndSuffixOrEmpty(String path) {
        return parseFullPathSuffix(getLastPartFromPath(path));
    }

    public static String getSuffixOrEmpty(String path) {
        return parseFullPathSuffix(path)[1];
    }

    public static String getSuffixOrNull(String path) {
        String suffix = getSuffixOrEmpty(path);
        return suffix.isEmpty() ? null : suffix;
    }

    /** @param suffix new suffix with its dot, e.g. ".lst" */
    public static String replaceSuffix(String path, String suffix) {
        return parseFullPathSuffix(path)[0] + suffix;
    }
}
