/*
 * Picks the converter from a FITS header's coordinate system to ICRS, reading RADESYS and EQUINOX
 * and returning one of this package's Function classes.
 */
package cz.cytefen.fits.wcs.sys;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.math.astro.RaDec;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaDecToIcrsFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(RaDecToIcrsFactory.class);

	public static Function<RaDec, RaDec> createToIcrsFunction(FitsHeaderInfo header, boolean fallbackMissingRadesys, String defaultRadesys) {
        String radeSys = header.getString("RADESYS", "").toUpperCase();
        double equinox = header.getDouble("EQUINOX", Double.NaN);

        // The default replaces only an absent or empty header value, never a present one, and is
        // matched case-insensitively.
        if (radeSys.isEmpty() && defaultRadesys != null && !defaultRadesys.isEmpty()) {
            radeSys = defaultRadesys.toUpperCase();
        }

        // FK4 is tested first, so an empty system with EQUINOX 1950 lands here; any other non-NaN
        // equinox falls to FK5.
        if ("FK4".equals(radeSys) || (radeSys.isEmpty() && equinox == 1950.0)) {
            return new Fk4B1950ToIcrs();
        } else if ("FK5".equals(radeSys) || (radeSys.isEmpty() && !Double.isNaN(equinox))) {
        	// EQUINOX 1985 yields Fk5ToIcrsUniversal(1985); NaN or a value within 1e-6 of 2000 is
        	// treated as identity.
        	if (!Double.isNaN(equinox) && Math.abs(equinox - 2000.0) > 1e-6) {
	    		return new Fk5ToIcrsUniversal(equinox);
	    	} else {
	            return new IcrsToIcrs();
	    	}
    	} else if ("ICRS".equals(radeSys)) {
    		return new IcrsToIcrs();
        } else if ("GAPPT".equals(radeSys)) {
            return new GapptToIcrs();
        } else if ("GALACTIC".equals(radeSys)) {
            return new GalacticToIcrs();
        } else {
        	// With fallback on, any unmatched system, empty included, maps to identity instead of
        	// throwing.
        	if (fallbackMissingRadesys) {
	        	LOGGER.warn("Unknown RADESYS: '{}'. Using FK5 J2000 transform as fallback.", radeSys);
	        	return new IcrsToIcrs();
        	}
        	if (radeSys.isEmpty()) {
        		throw new MissingRadesysException("Unknown RADESYS in FITS header: '" + radeSys + "'");
        	} else {
        		throw new UnsupporteRadesysException("Unsupported radesys " + radeSys, radeSys);
        	}
        }
	}
}
