/*
 * Converts FK4 B1950 coordinates to ICRS by chaining two CoordinateUtils calls: FK4 B1950 to FK5
 * J2000, then on to ICRS.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.wcs.CoordinateUtils;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class Fk4B1950ToIcrs implements Function<RaDec, RaDec> {
	@Override
	public RaDec apply(RaDec t) {
		return CoordinateUtils.fk5J2000ToIcrs(CoordinateUtils.fk4B1950ToFk5J2000(t));
	}
	
	@Override
	public String toString() {
		return "FK4(B1950) to ICRS";
	}
}
