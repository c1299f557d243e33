/*
 * Callback that paints objects onto an SWT GC using the screen drawing info.
 */
package cz.cytefen.pureraster;

import org.eclipse.swt.graphics.GC;

public interface DrawObjectsListener {
  void drawObjects(GC gc, DrawScreenInfo drawScreenInfo);
}
