/*
 * Pixel rectangle with an optional name that converts to a corner-based RectangleDto or to a
 * RawImageSelection.
 */
package org.torretix.sfits.loadedFile.selection;

import cz.cytefen.fits.image.RawImageSelection;

public class Roi {
	public int leftX;
	public int topY;
	public int width;
	public int height;
	public String name;
	public Roi() {
	}
	public Roi(int leftX, int topY, int width, int height) {
		this.leftX = leftX;
		this.topY = topY;
		this.width = width;
		this.height = height;
	}
	
	public RectangleDto toRectangleDto() {
		// The second corner is computed as leftX+width and topY+height, so (10,5,4,3) gives
		// (10,5,14,8).
		return new RectangleDto(leftX, topY, leftX + width, topY + height);
	}
	
	public RawImageSelection toRawImageSelection(boolean reversedLines, int imageHeight) {
		// Example: with imageHeight 100, topY 10 and height 20, the top becomes 100-10-20 = 70.
		if (reversedLines) {
			// lines are stored bottom-up, so the top coordinate is mirrored
			return new RawImageSelection(leftX, imageHeight - topY - height, width, height);
		} else {
			return new RawImageSelection(leftX, topY, width, height);			
		}
	}
	
}
