/*
 * Converts FK5 coordinates of any equinox to ICRS, fixing the equinox at construction and passing
 * it with each point to CoordinateUtils.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.wcs.CoordinateUtils;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class Fk5ToIcrsUniversal implements Function<RaDec, RaDec> {
	private final double equinox;
	
	public Fk5ToIcrsUniversal(double equinox) {
		this.equinox = equinox;
	}

	@Override
	public RaDec apply(RaDec t) {
		return CoordinateUtils.fk5ToIcrsUniversal(t, equinox);
	}
	
	@Override
	public String toString() {
		return "FK5(J" + equinox + ") to ICRS";
	}
}
