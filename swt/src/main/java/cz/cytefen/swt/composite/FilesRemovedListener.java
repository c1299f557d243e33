/*
 * Receives the selected rows' full paths when Remove is pressed; the table stays unchanged.
 */
package cz.cytefen.swt.composite;

import java.util.List;

public interface FilesRemovedListener {
    void onFilesRemoved(List<String> files);
}
