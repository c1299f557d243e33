/*
 * Two-click rectangle selection on the raster. The first left-button release stores a clamped
 * image-space corner and signals the start. The second release turns both corners into sorted
 * integer corners and hands them to the listener. Between the two clicks, drawEvent draws a
 * rubber-band rectangle from the first corner to the cursor, first solid red and then dotted dark
 * red. A non-null firstPoint marks a selection in progress, and both methods read it.
 */
package cz.cytefen.imageviewer.draw;

import cz.cytefen.imageviewer.util.PointFloat;
import cz.cytefen.imageviewer.util.PointInt;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.pureraster.RasterToolListener;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class SquaredDrawer implements RasterToolListener {

	private SquareDrawnListener squareDrawnListener;
	
	private PointFloat firstPoint;

	private PointFloat secondPoint;

	public SquaredDrawer(SquareDrawnListener squareDrawnListener) {
		this.squareDrawnListener = squareDrawnListener;
	}

	@Override
	public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
		// Only a release of button 1 acts. The method returns true only for the first-corner
		// click, and every other event returns false.
		if (button == 1 && up) {
			if (firstPoint != null && secondPoint != null) {
				firstPoint = null;
				secondPoint = null;
			}
			// Clamp to [0, width] and [0, height] so a corner outside the image lands on its edge,
			// e.g. imageX -3.2 becomes 0. The upper limits apply only when the size is known.
			float imageX = positionData.imageX.floatValue();
			float imageY = positionData.imageY.floatValue();
			if (imageX < 0)
				imageX = 0;
			if (imageY < 0)
				imageY = 0;
			if (positionData.imageWidth != null && imageX > positionData.imageWidth)
				imageX = positionData.imageWidth;
			if (positionData.imageHeight != null && imageY > positionData.imageHeight)
				imageY = positionData.imageHeight;
			if (firstPoint == null) {
				squareDrawnListener.onSquareBegin();
				firstPoint = new PointFloat(imageX, imageY);
				return true;
			}
			else {
				secondPoint = new PointFloat(imageX, imageY);
				// Rounding and then sorting gives the top-left and bottom-right corners whatever
				// the drag direction: a first point of (10.6, 4.2) and a second of (3.1, 8.9)
				// yield xs {3, 11} and ys {4, 9}.
				int xs[] = new int[] {Math.round(firstPoint.x), Math.round(secondPoint.x)};
				int ys[] = new int[] {Math.round(firstPoint.y), Math.round(secondPoint.y)};
				Arrays.sort(xs);
				Arrays.sort(ys);
				// degenerate selection becomes a single pixel square
				if (xs[0] == xs[1] || ys[0] == ys[1]) {
					// Example: first (5.7, 2.3) and second (5.9, 7.0) both round to x 6, so the
					// result is floor-based, from (5, 2) to (6, 3).
					xs[0] = (int) Math.floor(firstPoint.x);
					ys[0] = (int) Math.floor(firstPoint.y);
					xs[1] = xs[0] + 1;
					ys[1] = ys[0] + 1;
				}
				// Cleared before notifying, so the next click starts a new selection and drawEvent
				// stops drawing this one.
				firstPoint = null;
				secondPoint = null;
				squareDrawnListener.onSquareDrawn(new PointInt(xs[0], ys[0]), new PointInt(xs[1], ys[1]), stateMask);
			}
		}
		return false;
	}

	@Override
	public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
		if (firstPoint == null)
			return;
		int x1 = drawScreenInfo.toScreenX(Math.round(firstPoint.x));
		int y1 = drawScreenInfo.toScreenY(Math.round(firstPoint.y));
		// Until the second corner exists, the free corner follows the pointer's current image
		// position, rounded to a pixel.
		int x2 = secondPoint != null ? drawScreenInfo.toScreenX(Math.round(secondPoint.x)) : drawScreenInfo.toScreenX(Math.round(positionData.imageX));
		int y2 = secondPoint != null ? drawScreenInfo.toScreenY(Math.round(secondPoint.y)) : drawScreenInfo.toScreenY(Math.round(positionData.imageY));
		// The foreground and line style are saved here and restored at the end, so the shared GC
		// is left as it was found for later painting.
		Color foreground = gc.getForeground();
		int origLineStyle = gc.getLineStyle();
		gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
		gc.setLineStyle(SWT.LINE_DOT);
		gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED));
		gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
		gc.setLineStyle(origLineStyle);
		gc.setForeground(foreground);
	}

}
