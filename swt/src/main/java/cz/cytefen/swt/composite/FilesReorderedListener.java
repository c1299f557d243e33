/*
 * Receives every full path in the new table order after a move.
 */
package cz.cytefen.swt.composite;

import java.util.List;

public interface FilesReorderedListener {
    void onFilesReordered(List<String> files);
}
