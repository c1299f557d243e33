/*
 * LUMINANCE labels single-layer stats RGB_LAYERS_TO_LUMINANCE instead of GREYSCALE.
 */
package org.torretix.sfits.loadedFile.stats;

public enum StatsDataType {
	LUMINANCE, RAW_GREYSCALE
}
