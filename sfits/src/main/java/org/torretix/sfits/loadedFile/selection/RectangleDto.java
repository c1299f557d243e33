/*
 * A rectangle in image pixels given by two corners; x2 and y2 lie one past the last column and row.
 */
package org.torretix.sfits.loadedFile.selection;

public class RectangleDto {
	public final int x1;
	public final int y1;
	public final int x2;
	public final int y2;

	public RectangleDto(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public int getWidth() {
		return x2 - x1;
	}

	public int getHeight() {
		return y2 - y1;
	}

	public Roi toRoi() {
		return new Roi(x1, y1, getWidth(), getHeight());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RectangleDto r && r.x1 == x1 && r.y1 == y1 && r.x2 == x2 && r.y2 == y2;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(x1, y1, x2, y2);
	}

	@Override
	public String toString() {
		return "[" + x1 + "," + y1 + " - " + x2 + "," + y2 + "]";
	}
}
