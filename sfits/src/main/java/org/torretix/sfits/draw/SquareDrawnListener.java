/*
 * Callback pair for two-click rectangle drawing: one call when drawing starts and one that
 * delivers the corners.
 */
package org.torretix.sfits.draw;

import cz.cytefen.imageviewer.util.PointInt;
import cz.cytefen.pureraster.PositionData;

public interface SquareDrawnListener {
    void onSquareBegin();
    void onSquareDrawn(PointInt point1, PointInt point2, int stateMask, PositionData positionData);
}
