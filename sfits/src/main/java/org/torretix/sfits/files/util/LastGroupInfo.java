/*
 * Result of lastGroupInfo: the trailing group's start index, and whether it contains a reference
 * file.
 */
package org.torretix.sfits.files.util;

public class LastGroupInfo {
    public int startIndex;
    public boolean hasReferenceFile;

    public LastGroupInfo(int startIndex, boolean hasReferenceFile) {
        this.startIndex = startIndex;
        this.hasReferenceFile = hasReferenceFile;
    }
}
