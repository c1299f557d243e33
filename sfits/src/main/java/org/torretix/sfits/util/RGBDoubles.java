/*
 * Mutable holder for one pixel's red, green and blue values as doubles.
 */
package org.torretix.sfits.util;

public class RGBDoubles {

	public double r;

	public double g;

	public double b;

}
