/*
 * Callbacks a viewer sends to its listener: close, zoom and pan changes, pan-only changes, reload,
 * and key presses on the raster. Each one passes the ImageViewer that raised it, so one listener
 * can serve several viewers.
 */
package cz.cytefen.imageviewer;

import cz.cytefen.pureraster.ImageCoordinate;
import cz.cytefen.pureraster.ZoomPan;

public interface ImageViewerEvent {

	void onImageViewerClose(ImageViewer imageViewer);
	
	void onZoomPanChanged(ImageViewer imageViewer, ZoomPan zoomPan);
	
	void onPanChanged(@SuppressWarnings("unused") ImageViewer imageViewer, @SuppressWarnings("unused") ImageCoordinate imageCoordinate);
	
	void onReload(ImageViewer imageViewer);
	
	void onRasterKeyPressed(@SuppressWarnings("unused") ImageViewer imageViewer, @SuppressWarnings("unused") int keyCode, @SuppressWarnings("unused") int stateMask);
	
}
