/*
 * Receives full paths picked in the dialog or dropped; the table stays unchanged.
 */
package cz.cytefen.swt.composite;

import java.util.List;

public interface FilesAddedListener {
    void onFilesAdded(List<String> files);
}
