/*
 * Preferred view modes: RGB, single R, G or B, or LUMINANCE.
 */
package org.torretix.sfits.util;

public enum PreferredRgbCompViewType {

	RGB, R, G, B, LUMINANCE;

}
