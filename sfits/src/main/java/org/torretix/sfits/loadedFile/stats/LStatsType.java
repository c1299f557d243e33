/*
 * Kinds of single-channel statistics, each with a display label; RGBLStatsCalc assigns GREYSCALE,
 * CFA or RGB_LAYERS_TO_LUMINANCE.
 */
package org.torretix.sfits.loadedFile.stats;

public enum LStatsType {
	GREYSCALE("Greyscale"), CFA("CFA"), DEBAYERED_TO_LUMINANCE("Debayered Luminance"), RGB_LAYERS_TO_LUMINANCE("RGB Luminance");
	private String label;
	private LStatsType(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}
