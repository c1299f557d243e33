/*
 * Callback that draws a cursor with an SWT GC at a given position.
 */
package cz.cytefen.pureraster;

import org.eclipse.swt.graphics.GC;

public interface CursorDrawListener {
  void draw(GC gc, DrawScreenInfo drawScreenInfo, double x, double y);
}
