/*
 * Tool callbacks: a click handler that returns a boolean, and a drawing hook that gets the cursor
 * position.
 */
package cz.cytefen.pureraster;

import org.eclipse.swt.graphics.GC;

public interface RasterToolListener {
  boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up);
  void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData cursorPositionData);
}
