/*
 * Callback that receives pixel coordinates x and y with their RGB values.
 */
package org.torretix.sfits.util;

public interface RGBPixelResultConsumer {
	
	void accept(int x, int y, RGBDoubles rgb);
	
}
