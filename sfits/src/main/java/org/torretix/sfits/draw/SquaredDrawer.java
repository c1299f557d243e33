/*
 * Raster tool that turns two left-button releases into an axis-aligned integer rectangle in image
 * coordinates. The first release stores a clamped corner and notifies onSquareBegin. The second
 * release sorts the two corners so point1 is top-left, sends them to onSquareDrawn, and resets the
 * state. Between the two clicks, drawEvent paints a rubber-band rectangle from the stored corner
 * to the current mouse position. That mouse position is read from the PositionData passed to each
 * call.
 */
package org.torretix.sfits.draw;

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
import org.torretix.sfits.loadedFile.selection.SelectionType;

public class SquaredDrawer implements RasterToolListener {

    private SquareDrawnListener squareDrawnListener;

    /**
     * Non-null only between the first and second click. Both mouseClickEvent and drawEvent use it
     * as the "drawing in progress" flag.
     */
    private PointFloat firstPoint;

    private PointFloat secondPoint;

    private SelectionType selectionType;

    public SquaredDrawer(SquareDrawnListener squareDrawnListener, SelectionType selectionType) {
        this.squareDrawnListener = squareDrawnListener;
        this.selectionType = selectionType;
    }

    @Override
    public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
        // Button 1 with up set means a release of the left button. Presses and other buttons fall
        // through and return false.
        if (button == 1 && up) {
            if (firstPoint != null && secondPoint != null) {
                firstPoint = null;
                secondPoint = null;
            }
            float imageX = positionData.imageX.floatValue();
            float imageY = positionData.imageY.floatValue();
            // Each coordinate is clamped to the range 0 to the image width or height inclusive, so
            // a corner can sit one past the last pixel and the rectangle can reach the far edge.
            // The upper clamp is skipped when the size is null.
            if (imageX < 0) {
                imageX = 0;
            }
            if (imageY < 0) {
                imageY = 0;
            }
            if (positionData.imageWidth != null && imageX > positionData.imageWidth) {
                imageX = positionData.imageWidth;
            }
            if (positionData.imageHeight != null && imageY > positionData.imageHeight) {
                imageY = positionData.imageHeight;
            }
            // This is the only path that returns true.
            if (firstPoint == null) {
                squareDrawnListener.onSquareBegin();
                firstPoint = new PointFloat(imageX, imageY);
                return true;
            }
            secondPoint = new PointFloat(imageX, imageY);
            // Rounding and then sorting each axis independently makes point1 the minimum and
            // point2 the maximum, whichever direction the user dragged.
            int[] xs = new int[] { Math.round(firstPoint.x), Math.round(secondPoint.x) };
            int[] ys = new int[] { Math.round(firstPoint.y), Math.round(secondPoint.y) };
            Arrays.sort(xs);
            Arrays.sort(ys);
            // If either axis collapses, both axes are replaced by a 1x1 box at the floored first
            // point. For example, clicks at (3.4, 5.6) and (3.2, 9.0) round x to 3 and 3, so the
            // result becomes (3,5)-(4,6) even though y differed.
            if (xs[0] == xs[1] || ys[0] == ys[1]) {
                xs[0] = (int) Math.floor(firstPoint.x); // to allow user make selection even of 1px
                ys[0] = (int) Math.floor(firstPoint.y);
                xs[1] = xs[0] + 1;
                ys[1] = ys[0] + 1;
            }
            // The state is cleared before the callback, so a listener that triggers a redraw sees
            // no drawing in progress.
            firstPoint = null;
            secondPoint = null;
            squareDrawnListener.onSquareDrawn(new PointInt(xs[0], ys[0]), new PointInt(xs[1], ys[1]), stateMask, positionData);
        }
        return false;
    }

    @Override
    public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
        if (firstPoint == null) {
            return;
        }
        int x1 = drawScreenInfo.toScreenX(Math.round(firstPoint.x));
        int y1 = drawScreenInfo.toScreenY(Math.round(firstPoint.y));
        // With no second point yet, the live mouse position supplies the opposite corner.
        int x2 = secondPoint != null ? drawScreenInfo.toScreenX(Math.round(secondPoint.x)) : drawScreenInfo.toScreenX(Math.round(positionData.imageX));
        int y2 = secondPoint != null ? drawScreenInfo.toScreenY(Math.round(secondPoint.y)) : drawScreenInfo.toScreenY(Math.round(positionData.imageY));
        Color foreground = gc.getForeground();
        int origLineStyle = gc.getLineStyle();
        // The outline is drawn twice, first solid and then dotted in a second colour, so it stays
        // visible on both light and dark pixels. SECONDARY uses blue and cyan and every other type
        // uses red shades. The original colour and line style are restored at the end.
        gc.setForeground(Display.getCurrent().getSystemColor(selectionType == SelectionType.SECONDARY ? SWT.COLOR_BLUE : SWT.COLOR_RED));
        gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
        gc.setLineStyle(SWT.LINE_DOT);
        gc.setForeground(Display.getCurrent().getSystemColor(selectionType == SelectionType.SECONDARY ? SWT.COLOR_CYAN : SWT.COLOR_DARK_RED));
        gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
        gc.setLineStyle(origLineStyle);
        gc.setForeground(foreground);
    }

}
