/*
 * Preferred view modes for CFA data: GREYSCALE, DEBAYER or LUMINANCE.
 */
package org.torretix.sfits.util;

public enum PreferredCfaViewType {

	GREYSCALE, DEBAYER, LUMINANCE;

}
