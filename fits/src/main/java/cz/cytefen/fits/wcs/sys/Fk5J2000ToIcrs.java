/*
 * Wraps CoordinateUtils.fk5J2000ToIcrs as a Function so the converter can be passed wherever a
 * RaDec mapping is expected.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.wcs.CoordinateUtils;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class Fk5J2000ToIcrs implements Function<RaDec, RaDec> {
	@Override
	public RaDec apply(RaDec t) {
		return CoordinateUtils.fk5J2000ToIcrs(t);
	}
	
	@Override
	public String toString() {
		return "FK5(J2000) to ICRS";
	}
}
