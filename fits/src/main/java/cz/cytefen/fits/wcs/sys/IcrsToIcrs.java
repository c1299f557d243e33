/*
 * Identity conversion returning the given RaDec instance unchanged; its toString reports "none".
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class IcrsToIcrs implements Function<RaDec, RaDec> {
	@Override
	public RaDec apply(RaDec t) {
		return t;
	}
	
	@Override
	public String toString() {
		return "none";
	}
}
