/*
 * Callback contract for a panel: drawing, raster-tool and cursor events, plus lifecycle hooks that
 * all default to no-ops.
 */
package org.torretix.sfits;

import cz.cytefen.pureraster.DrawObjectsListener;
import cz.cytefen.pureraster.RasterCursorMoveListener;
import cz.cytefen.pureraster.RasterToolListener;

import java.util.List;

import org.torretix.sfits.loadedFile.LoadedFile;

public interface CompositeListener extends DrawObjectsListener, RasterToolListener, RasterCursorMoveListener {
	default void undo() {}
	default void redo() {}
	default void activate() {}
	default void deactivate() {}
	default void fileShowChanged() {}
	/**
	 * Returning true by default lets closing proceed unless an implementation objects.
	 */
	default boolean onClose() { return true; }
	default void updateLoadedFilesList(List<LoadedFile> loadedFileList, boolean ready) {}
}
