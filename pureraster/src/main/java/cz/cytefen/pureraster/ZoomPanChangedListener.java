/*
 * Callback that is handed the ZoomPan when zoom or pan changes.
 */
package cz.cytefen.pureraster;

public interface ZoomPanChangedListener {

  void onZoomPanChanged(ZoomPan zoomPan);
}
