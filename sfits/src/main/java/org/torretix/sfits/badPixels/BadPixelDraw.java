/*
 * Draws a marker for each bad pixel onto an SWT graphics context, coloured by type and sized by
 * zoom, and restores the original foreground afterwards.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.swt.color.ColorUtil;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class BadPixelDraw {
	private static final Color HOT_COLOR = ColorUtil.getColor("#F4A305");
	private static final Color COLD_COLOR = ColorUtil.getColor("#05E9F4");
	
	public static void drawPixels(GC gc, DrawScreenInfo drawScreenInfo, Set<BadPixel> badPixels, boolean optimizeMoreThanRecommended) {
		Display display = Display.getDefault();
		Color foregroundColor = gc.getForeground();
		
		final int width = drawScreenInfo.width;
		final int height = drawScreenInfo.height;

		final double zoom = drawScreenInfo.getZoom();
		// Zoom below this draws single points: below 1 with optimizeMoreThanRecommended, below 0.3
		// otherwise.
		final double fromMiddleZoom = optimizeMoreThanRecommended ? 1 : 0.3;
		for (BadPixel badPixel : badPixels) {
			// Adding 0.5 places the marker at the pixel's centre rather than its corner.
			final double imgX = badPixel.x + 0.5;
			final double imgY = badPixel.y + 0.5;
			final int x = (int) Math.round(drawScreenInfo.toScreenX(imgX));
			final int y = (int) Math.round(drawScreenInfo.toScreenY(imgY));

			// Markers whose centre falls outside the visible area are skipped.
			if (x < 0 || y < 0 || x >= width || y >= height) continue;
			
			if (badPixel.type == 'H') {
				gc.setForeground(HOT_COLOR);
			} else if (badPixel.type == 'C') {
				gc.setForeground(COLD_COLOR);
			} else {
				gc.setForeground(display.getSystemColor(SWT.COLOR_GRAY));
			}


			// Example: zoom exactly 4 is not above 4 and is neither at most 1 nor 2, so it gets a
			// 4x4 rectangle; zoom 1 gets 2x2.
			if (zoom > 4) {
				gc.drawRectangle(x - 3, y - 3, 5, 5);
			} else if (zoom >= fromMiddleZoom) {
				if (zoom <= 1) {
					gc.drawRectangle(x - 1, y - 1, 2, 2);
				} else if (zoom == 2) {
					gc.drawRectangle(x - 2, y - 2, 3, 3);
				} else {
					gc.drawRectangle(x - 2, y - 2, 4, 4);
				}
			} else {
				gc.drawPoint(x, y);
			}
		}
		
		gc.setForeground(foregroundColor);
	}
}
