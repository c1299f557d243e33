/*
 * Callback for an info click in a viewer, passing a rectangle along with the viewer.
 */
package cz.cytefen.imageviewer;

import cz.cytefen.imageviewer.util.Rectangle;

public interface InfoListener {
	
	void onInfoClickInImageViewer(ImageViewer imageViewer, Rectangle rectangle);

}
