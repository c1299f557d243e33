/*
 * Static conversions of sky positions, given in degrees, between reference frames: apparent or FK5
 * J2000 to ICRS, FK5 at another equinox to ICRS through precession, FK4 B1950 to FK5 J2000, and
 * galactic to ICRS. Most public methods turn RA/Dec into a unit direction vector, rotate it, and
 * convert it back to angles. RA always comes back wrapped into [0, 360) and Dec into [-90, 90].
 * The three ICRS methods share the same small frame-bias rotation. The FK4 path uses a fixed
 * matrix instead, and the galactic path uses pole constants. The private helpers keep no state, so
 * they can be called in any order.
 */
package cz.cytefen.fits.wcs;

import cz.cytefen.math.astro.RaDec;

/**
 * ICRS and FK5 coordinate conversions.
 */
public class CoordinateUtils {

	/**
	 * These multipliers serve the FK4 and galactic paths; the other methods use Math.toRadians and
	 * Math.toDegrees, which give the same conversion.
	 */
	private static final double DEG2RAD = Math.PI / 180.0;
	private static final double RAD2DEG = 180.0 / Math.PI;

	/**
	 * Epsilon angle of the ecliptic.
	 */
	public static final double EPSILON = 0.409092804222135; // Ecliptic obliquity at J2000

	/**
	 * Converts GAPPT (Geocentric Apparent) to ICRS (J2000) approximately.
	 */
	public static RaDec gapptToIcrsApprox(RaDec raDecGappt) {
	    double raGappt = Math.toRadians(raDecGappt.ra);
	    double decGappt = Math.toRadians(raDecGappt.dec);
	    
	    // Unit direction vector: x points toward RA 0, y toward RA 90° and z toward the pole, so
	    // the three components have unit length.
	    double cosDec = Math.cos(decGappt);
	    double x = cosDec * Math.cos(raGappt);
	    double y = cosDec * Math.sin(raGappt);
	    double z = Math.sin(decGappt);
	    
	    // Frame bias corrections (approximate)
	    double mas = 4.848136811e-9; // rad per mas
	    // Each bias angle is only tens of nanoradians; for example -14.6 mas × 4.848e-9 ≈ -7.08e-8
	    // rad. At that size the first-order rotation below needs no sines or cosines.
	    double dalpha0 = -14.6 * mas;
	    double xi0 = -16.617 * mas;
	    double eta0 = -6.819 * mas;
	    
	    // Apply bias rotations
	    double x_icrs = x + dalpha0 * y - xi0 * z;
	    // With the x line above, this applies the identity plus a skew-symmetric matrix of the
	    // bias angles, a first-order small rotation; the length changes only by the square of
	    // these angles, so the vector is not renormalized.
	    double y_icrs = -dalpha0 * x + y - eta0 * z;
	    double z_icrs = xi0 * x + eta0 * y + z;
	    
	    // Dec is taken from atan2 against the equatorial length rather than asin(z), which stays
	    // defined if the vector is slightly off unit length.
	    double r = Math.sqrt(x_icrs*x_icrs + y_icrs*y_icrs);
	    double raIcrs = Math.atan2(y_icrs, x_icrs);
	    double decIcrs = Math.atan2(z_icrs, r);
	    
	    double raIcrsDeg = Math.toDegrees(raIcrs);
	    // atan2 yields (-180, 180], so a result of -90 is shifted to 270 to keep RA in [0, 360).
	    if (raIcrsDeg < 0) raIcrsDeg += 360.0;
	    double decIcrsDeg = Math.toDegrees(decIcrs);
	    
	    return new RaDec(raIcrsDeg, decIcrsDeg);
	}

	/**
	 * Convert FK5(J2000) coordinates to ICRS.
	 */
	public static RaDec fk5J2000ToIcrs(RaDec raDecFk5) {
	    // Builds the vector, rotates it and converts it back exactly as gapptToIcrsApprox does,
	    // with identical bias angles, so both methods give the same output for the same input.
	    double ra = Math.toRadians(raDecFk5.ra);
	    double dec = Math.toRadians(raDecFk5.dec);
	    
	    double cosDec = Math.cos(dec);
	    double x = cosDec * Math.cos(ra);
	    double y = cosDec * Math.sin(ra);
	    double z = Math.sin(dec);
	    
	    // Frame bias corrections
	    double mas = 4.848136811e-9;
	    double dalpha0 = -14.6 * mas;
	    double xi0 = -16.617 * mas;
	    double eta0 = -6.819 * mas;
	    
	    double x_icrs = x + dalpha0 * y - xi0 * z;
	    double y_icrs = -dalpha0 * x + y - eta0 * z;
	    double z_icrs = xi0 * x + eta0 * y + z;
	    
	    double r = Math.sqrt(x_icrs*x_icrs + y_icrs*y_icrs);
	    double raIcrs = Math.atan2(y_icrs, x_icrs);
	    double decIcrs = Math.atan2(z_icrs, r);
	    
	    double raIcrsDeg = Math.toDegrees(raIcrs);
	    if (raIcrsDeg < 0) raIcrsDeg += 360.0;
	    double decIcrsDeg = Math.toDegrees(decIcrs);
	    
	    return new RaDec(raIcrsDeg, decIcrsDeg);
	}

	/**
	 * Convert any equinox to ICRS using precession.
	 */
	public static RaDec fk5ToIcrsUniversal(RaDec raDecFk5, double equinoxJulian) {
	    // The angles go to radians because precessFk5ToJ2000 works in radians. It returns a
	    // Cartesian unit vector (x, y, z), not angles, and those three entries feed the bias
	    // rotation directly.
	    double ra = Math.toRadians(raDecFk5.ra);
	    double dec = Math.toRadians(raDecFk5.dec);
	    
	    // Step 1: Precess FK5 to J2000.0
	    double[] vecJ2000 = precessFk5ToJ2000(ra, dec, equinoxJulian);
	    
	    // Step 2: Convert FK5(J2000) to ICRS
	    double x = vecJ2000[0];
	    double y = vecJ2000[1];
	    double z = vecJ2000[2];
	    
	    // Frame bias corrections
	    double mas = 4.848136811e-9;
	    // These are the same bias angles as in the other two ICRS methods, applied here after
	    // precession.
	    double dalpha0 = -14.6 * mas;
	    double xi0 = -16.617 * mas;
	    double eta0 = -6.819 * mas;
	    
	    double x_icrs = x + dalpha0 * y - xi0 * z;
	    double y_icrs = -dalpha0 * x + y - eta0 * z;
	    double z_icrs = xi0 * x + eta0 * y + z;
	    
	    double r = Math.sqrt(x_icrs*x_icrs + y_icrs*y_icrs);
	    double raIcrs = Math.atan2(y_icrs, x_icrs);
	    double decIcrs = Math.atan2(z_icrs, r);
	    
	    double raIcrsDeg = Math.toDegrees(raIcrs);
	    if (raIcrsDeg < 0) raIcrsDeg += 360.0;
	    double decIcrsDeg = Math.toDegrees(decIcrs);
	    
	    return new RaDec(raIcrsDeg, decIcrsDeg);
	}

	/**
	 * Builds a 3×3 rotation from the precession angles zeta_A, z_A and theta_A and applies its
	 * inverse (the transpose) to the direction vector of (ra, dec), given in radians.
	 */
	private static double[] precessFk5ToJ2000(double ra, double dec, double equinoxJulian) {
	    // Precession angles
	    double T = (equinoxJulian - 2000.0) / 100.0;
	    
	    // T counts centuries from 2000. Each polynomial gives arcseconds, and dividing by 3600
	    // gives degrees. For example, equinox 2050 gives T = 0.5 and zeta_A = (1153.109 + 0.075 +
	    // 0.002)/3600 ≈ 0.3203°. At equinox 2000 all three angles are zero, the matrix is the
	    // identity and the vector comes back unchanged.
	    double zeta_A = Math.toRadians((2306.2181 * T + 0.30188 * T*T + 0.017998 * T*T*T) / 3600.0);
	    double z_A = Math.toRadians((2306.2181 * T + 1.09468 * T*T + 0.018203 * T*T*T) / 3600.0);
	    double theta_A = Math.toRadians((2004.3109 * T - 0.42665 * T*T - 0.041833 * T*T*T) / 3600.0);
	    
	    // Direction cosines
	    double x = Math.cos(dec) * Math.cos(ra);
	    double y = Math.cos(dec) * Math.sin(ra);
	    double z = Math.sin(dec);
	    
	    // Each output is one row of the matrix product; the order x1, y1, z1 must match the caller
	    // reading indices 0, 1 and 2.
	    double x1 = (Math.cos(z_A) * Math.cos(theta_A) * Math.cos(zeta_A) - Math.sin(z_A) * Math.sin(zeta_A)) * x +
	                (Math.sin(z_A) * Math.cos(theta_A) * Math.cos(zeta_A) + Math.cos(z_A) * Math.sin(zeta_A)) * y +
	                (Math.sin(theta_A) * Math.cos(zeta_A)) * z;
	                
	    double y1 = (-Math.cos(z_A) * Math.cos(theta_A) * Math.sin(zeta_A) - Math.sin(z_A) * Math.cos(zeta_A)) * x +
	                (-Math.sin(z_A) * Math.cos(theta_A) * Math.sin(zeta_A) + Math.cos(z_A) * Math.cos(zeta_A)) * y -
	                (Math.sin(theta_A) * Math.sin(zeta_A)) * z;
	                
	    double z1 = -(Math.cos(z_A) * Math.sin(theta_A)) * x -
	                (Math.sin(z_A) * Math.sin(theta_A)) * y +
	                (Math.cos(theta_A)) * z;
	    
	    return new double[]{x1, y1, z1};
	}

	/**
	 * FK4 (B1950) to FK5 (J2000) conversion.
	 */
	public static RaDec fk4B1950ToFk5J2000(RaDec raDecFk4) {
	    double raB = raDecFk4.ra * DEG2RAD;
	    double decB = raDecFk4.dec * DEG2RAD;
	    
	    // Step 1: Apply small correction in arcseconds
	    double cosDec = Math.cos(decB);
	    double sinRa = Math.sin(raB);
	    double cosRa = Math.cos(raB);
	    
	    // The 0.042 arcsec term scales with cos Dec, so it vanishes at the poles. For example, RA
	    // 0 and Dec 0 give pmRa = -0.042 and pmDec = 0, which moves RA by about -1.17e-5 degrees.
	    double pmRa = -0.042 * cosRa * cosDec;
	    double pmDec = -0.042 * sinRa * cosDec;
	    
	    // Arcseconds to rad
	    raB += pmRa / 3600.0 * DEG2RAD;
	    // The correction shifts the angles before the vector is built, so the matrix below acts on
	    // the shifted position.
	    decB += pmDec / 3600.0 * DEG2RAD;
	    
	    // Step 2: Precession Matrix from B1950 to J2000
	    double[][] R = {
	        { 0.999925702634, -0.011178938695, -0.004859003815},
	        { 0.011178938695,  0.999937513187, -0.000027162594},
	        { 0.004859003815, -0.000027157963,  0.999988194602}
	    };
	    
	    // Step 3: Convert from Spherical to Cartesian coordinates
	    double[] vecB = sphericalToCartesian(raB, decB);
	    
	    // Step 4: Apply the precession matrix
	    double[] vecJ = matrixMultiply(R, vecB);
	    
	    // Step 5: Convert from Cartesian to Spherical coordinates
	    double[] raDecJ2000 = cartesianToSpherical(vecJ);
	    
	    // cartesianToSpherical already wraps RA into [0, 2π), so the returned degrees lie in [0,
	    // 360).
	    return new RaDec(raDecJ2000[0] * RAD2DEG, raDecJ2000[1] * RAD2DEG);
	}

	/**
	 * Calculate ICRS coordinates (RA, Dec) from Galactic coordinates (l, b).
	 */
	public static RaDec galacticToIcrs(RaDec lb) {
	    // lb carries galactic longitude in its ra field and latitude in its dec field, both in
	    // degrees.
	    double l = lb.ra * DEG2RAD;   // Galactic Longitude
	    double b = lb.dec * DEG2RAD;  // Galactic Latitude
	    
	    // Galactic North Pole in ICRS: RA = 192.85948°, Dec = 27.12825°
	    double ra_ngp = 192.85948 * DEG2RAD;
	    double dec_ngp = 27.12825 * DEG2RAD;
	    
	    // lCP = 122.93192°
	    double l_cp = 122.93192 * DEG2RAD;
	    
	    double sin_b = Math.sin(b);
	    double cos_b = Math.cos(b);
	    
	    double sin_l_diff = Math.sin(l - l_cp);
	    double cos_l_diff = Math.cos(l - l_cp);
	    
	    // The spherical-triangle relation between the galactic pole and the point gives sin Dec
	    // directly.
	    double sin_dec = sin_b * Math.sin(dec_ngp) + cos_b * Math.cos(dec_ngp) * cos_l_diff;
	    
	    double y = -cos_b * sin_l_diff;
	    double x = sin_b * Math.cos(dec_ngp) - cos_b * Math.sin(dec_ngp) * cos_l_diff;
	    // atan2 with a non-negative second argument keeps Dec within ±90°, where asin could fail
	    // if rounding pushed its argument past 1.
	    double dec = Math.atan2(sin_dec, Math.hypot(x, y));
	    
	    // Worked case: b = 90° with any l gives cos_b = 0, so y = 0 and x = cos dec_ngp, and the
	    // result is RA 192.85948°, Dec 27.12825°.
	    double ra = ra_ngp + Math.atan2(y, x);
	    ra = normalizeRad(ra);
	    
	    return new RaDec(ra * RAD2DEG, dec * RAD2DEG);
	}


	/**
	 * Returns a unit vector from RA/Dec in radians, using the same axis convention as the inline
	 * conversions above.
	 */
	private static double[] sphericalToCartesian(double ra, double dec) {
	    double cosDec = Math.cos(dec);
	    return new double[] {
	        cosDec * Math.cos(ra),
	        cosDec * Math.sin(ra),
	        Math.sin(dec)
	    };
	}

	/**
	 * Dividing by the length lets non-unit vectors still give correct angles; a zero vector yields
	 * NaN, because 0/0 is NaN.
	 */
	private static double[] cartesianToSpherical(double[] v) {
	    double r = Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
	    double dec = Math.asin(v[2] / r);
	    double ra = Math.atan2(v[1], v[0]);
	    ra = normalizeRad(ra);
	    return new double[] {ra, dec};
	}

	/**
	 * Multiplies a row-major 3×3 matrix by a column vector, so R[i] produces output component i.
	 */
	private static double[] matrixMultiply(double[][] R, double[] v) {
	    return new double[] {
	        R[0][0]*v[0] + R[0][1]*v[1] + R[0][2]*v[2],
	        R[1][0]*v[0] + R[1][1]*v[1] + R[1][2]*v[2],
	        R[2][0]*v[0] + R[2][1]*v[1] + R[2][2]*v[2]
	    };
	}

	/**
	 * Java % keeps the sign of the dividend, so a negative remainder is shifted up; for example,
	 * -0.5 becomes 2π - 0.5 ≈ 5.783.
	 */
	private static double normalizeRad(double angle) {
	    angle = angle % (2.0 * Math.PI);
	    if (angle < 0) angle += 2.0 * Math.PI;
	    return angle;
	}

}
