/*
 * Adapts CoordinateUtils.gapptToIcrsApprox to the Function interface so GAPPT coordinates can be
 * converted wherever a RaDec mapping is accepted.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.wcs.CoordinateUtils;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class GapptToIcrs implements Function<RaDec, RaDec> {
	@Override
	public RaDec apply(RaDec t) {
		return CoordinateUtils.gapptToIcrsApprox(t);
	}
	
	@Override
	public String toString() {
		return "GAPPT to ICRS";
	}
}
