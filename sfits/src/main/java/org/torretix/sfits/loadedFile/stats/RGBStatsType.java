/*
 * Labels how R, G and B statistics were obtained: from a Bayer split or from separate layers.
 */
package org.torretix.sfits.loadedFile.stats;

public enum RGBStatsType {
	DEBAYERED("Debayered to RGB"), COMPOSITION("RGB Layers");
	private String label;
	private RGBStatsType(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
}
