/*
 * Draws a label only when its text bounds do not intersect any label this instance has already
 * drawn, and returns false when it skips one.
 */
package cz.cytefen.swt.labeler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/** skipping overlaping labels */
public class SkipOverlapLabeler implements Labeler {
	/**
	 * Bounds of every label drawn so far; they are never cleared, so reusing the instance on a
	 * later pass rejects labels that overlap earlier ones.
	 */
	private List<Rectangle> rectangles = new ArrayList<>();
	private int alphaForNonTransparent = 255;
	
	public SkipOverlapLabeler() {
	}

	public SkipOverlapLabeler(int alphaForNonTransparent) {
		this.alphaForNonTransparent = alphaForNonTransparent;
	}

	@Override
	public boolean drawLabel(GC gc, String text, int x, int y, boolean transparent) {
		Point textExtent = gc.textExtent(text);
		Rectangle drawRect = new Rectangle(x, y, textExtent.x, textExtent.y);
		for (Rectangle rect : rectangles) {
			// SWT rectangles that only share an edge do not intersect: a label at x = 0 and 30
			// wide does not block one at x = 30.
			if (rect.intersects(drawRect))
				return false;
		}
		// For a non-transparent label with a configured alpha, the background is drawn at that
		// alpha, then the text is redrawn at the restored alpha.
		if (!transparent && alphaForNonTransparent != 255) {
			int alpha = gc.getAlpha();
			gc.setAlpha(alphaForNonTransparent);
			gc.drawText(text, x, y, transparent);
			gc.setAlpha(alpha);
			gc.drawText(text, x, y, true);
		}
		else
			gc.drawText(text, x, y, transparent);
		// Recorded only after drawing, so skipped labels never block later ones.
		rectangles.add(drawRect);
		return true;
	}
}
