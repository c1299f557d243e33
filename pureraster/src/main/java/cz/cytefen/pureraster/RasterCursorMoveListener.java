/*
 * Callback that receives new position data together with its SWT mouse event.
 */
package cz.cytefen.pureraster;

import org.eclipse.swt.events.MouseEvent;

public interface RasterCursorMoveListener {
  void changedTo(PositionData newPositionData, MouseEvent mouseEvent);
}
