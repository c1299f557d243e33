/*
 * Adapts CoordinateUtils.galacticToIcrs to the Function interface, mapping galactic coordinates
 * held in a RaDec to ICRS.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.wcs.CoordinateUtils;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

public class GalacticToIcrs implements Function<RaDec, RaDec> {
	@Override
	public RaDec apply(RaDec t) {
		return CoordinateUtils.galacticToIcrs(t);
	}
	
	@Override
	public String toString() {
		return "Galactic to ICRS";
	}
}
