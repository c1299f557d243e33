/*
 * Receives the start of a rectangle selection, and later its two integer corners with the modifier
 * state mask.
 */
package cz.cytefen.imageviewer.draw;

import cz.cytefen.imageviewer.util.PointInt;

public interface SquareDrawnListener {

	void onSquareBegin();

	void onSquareDrawn(PointInt firstPoint, PointInt secondPoint,
			int stateMask);

}
