/*
 * Draws a text label at a screen point and tells whether it was drawn.
 */
package cz.cytefen.swt.labeler;

import org.eclipse.swt.graphics.GC;

public interface Labeler {
	boolean drawLabel(GC gc, String text, int x, int y, boolean transparent);
}
