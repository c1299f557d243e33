/*
 * Draws every label at its given point and always reports success, with no overlap check.
 */
package cz.cytefen.swt.labeler;

import org.eclipse.swt.graphics.GC;

/** just draw all labels without any removal */
public class OverlapLabeler implements Labeler {
	private int alphaForNonTransparent = 255;
	
	public OverlapLabeler() {
		
	}

	public OverlapLabeler(int alphaForNonTransparent) {
		this.alphaForNonTransparent = alphaForNonTransparent;
	}

	@Override
	public boolean drawLabel(GC gc, String text, int x, int y, boolean transparent) {
		// The background is drawn at the configured alpha, then the text is drawn again at the
		// restored alpha so it stays readable.
		if (!transparent && this.alphaForNonTransparent != 255) {
			int alpha = gc.getAlpha();
			gc.setAlpha(alphaForNonTransparent);
			gc.drawText(text, x, y, transparent);
			gc.setAlpha(alpha);
			gc.drawText(text, x, y, true);
		}
		else
			gc.drawText(text, x, y, transparent);
		return true;
	}
}
