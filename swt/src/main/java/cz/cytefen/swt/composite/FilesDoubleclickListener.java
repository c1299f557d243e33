/*
 * Receives the full path of the row double-clicked in the table.
 */
package cz.cytefen.swt.composite;

public interface FilesDoubleclickListener {
    void onFileDoubleclicked(String file);
}
