/*
 * Pixel values under the cursor: red, green, blue and luminance (each null when not known), the
 * value range of the data, whether they come from a single layer, and the Bayer colour of the
 * pixel site (null when there is none).
 */
package cz.cytefen.rastercomposite;

public class RGBLValues {
	public final Float r;
	public final Float g;
	public final Float b;
	public final Float l;
	public final float range;
	public final boolean singleLayer;
	public final Character bayerColor;

	public RGBLValues(Float r, Float g, Float b, Float l) {
		this(r, g, b, l, 1f);
	}

	public RGBLValues(Float r, Float g, Float b, Float l, float range) {
		this(r, g, b, l, range, false, null);
	}

	public RGBLValues(Float r, Float g, Float b, Float l, float range, boolean singleLayer, Character bayerColor) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.l = l;
		this.range = range;
		this.singleLayer = singleLayer;
		this.bayerColor = bayerColor;
	}
}
