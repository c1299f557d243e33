/*
 * Maps 0-based pixel positions to world coordinates using the linear WCS keywords of a FITS
 * header. The constructor validates the reference keywords and fills the 2×2 cd matrix from one
 * source. It picks, in order of priority, CD, then PC with CDELT, then CROTA with CDELT, then
 * CDELT alone, and it sets up optional SIP distortion. pixelToWorld shifts a pixel to an offset
 * from CRPIX, applies SIP and multiplies by cd. It then inverts the projection named in CTYPE1
 * around CRVAL1/CRVAL2, reading the plane values as degrees. The class sets its fields only in the
 * constructor, so one instance serves many pixels.
 */
package cz.cytefen.fits.wcs;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.math.astro.RaDec;

public class WcsTransformer {
	public final double crpix1;
	public final double crpix2;
	public final double crval1;
	public final double crval2;
	public final String ctype1;
	public final String ctype2;

	public final Projection projection;
	/**
	 * Filled by exactly one loader in the constructor; row 0 produces xi and row 1 produces eta.
	 */
	public final double[][] cd = new double[2][2];
	public final boolean hasCd;
	public final boolean hasPc;
	public final boolean hasCrota;
	public final boolean isSky;
	private final double naxis1;
	private final double naxis2;
	private final double ra0Rad;
	private final double dec0Rad;
	private final SipDistortion sip;
	private final String algorithm;

	public WcsTransformer(FitsHeaderInfo h) {
		// The NaN default marks a missing key so that the checks below can reject it.
		naxis1 = h.getDouble("NAXIS1", Double.NaN);
		naxis2 = h.getDouble("NAXIS2", Double.NaN);
		if (Double.isNaN(naxis1) || Double.isNaN(naxis2)) {
			throw new IllegalArgumentException("NAXIS1 or NAXIS2 is undefined");
		}
		crpix1 = h.getDouble("CRPIX1", Double.NaN);
		crpix2 = h.getDouble("CRPIX2", Double.NaN);
		crval1 = h.getDouble("CRVAL1", Double.NaN);
		crval2 = h.getDouble("CRVAL2", Double.NaN);

		if (Double.isNaN(crpix1) || Double.isNaN(crpix2) || Double.isNaN(crval1) || Double.isNaN(crval2)) {
			throw new IllegalArgumentException("CRPIX1, CRPIX2, CRVAL1 or CRVAL2 is undefined");
		}

		ctype1 = h.getString("CTYPE1", "").trim();
		ctype2 = h.getString("CTYPE2", "").trim();

		// isSky needs CTYPE1 to begin with RA and CTYPE2 with DEC; the projection is read from
		// CTYPE1 alone.
		isSky = ctype1.startsWith("RA") && ctype2.startsWith("DEC");
		projection = extractProjection(ctype1);

		// Any one of the four keys selects the CD path, and the keys left out then read as 0.
		hasCd = h.containsKey("CD1_1") || h.containsKey("CD1_2") || h.containsKey("CD2_1") || h.containsKey("CD2_2");
		hasPc = h.containsKey("PC1_1") || h.containsKey("PC1_2") || h.containsKey("PC2_1") || h.containsKey("PC2_2");
		hasCrota = h.containsKey("CROTA2") || h.containsKey("CROTA1");

		if (hasCd) {
			algorithm = "CD Matrix";
			loadCdMatrix(h);
		} else if (hasPc) {
			algorithm = "CDELT and PC Matrix";
			loadPcCDELTMatrix(h);
		} else if (hasCrota) {
			algorithm = "CDELT and CROTA";
			loadCrotaCDELTMatrix(h);
		} else { // Case when only CDELT1,2 are set (without CROTA2) and rotation is 0.0
			algorithm = "CDELT only";
			loadSimpleCDELT(h);
		}

		// sip stays null when A_ORDER or B_ORDER is missing, and pixelToProjectedPlane checks for
		// that before applying it.
		sip = SipDistortion.hasSip(h) ? new SipDistortion(h) : null;

		// Cached in radians for the inverse projections.
		ra0Rad = Math.toRadians(crval1);
		dec0Rad = Math.toRadians(crval2);
	}

	private void loadCdMatrix(FitsHeaderInfo h) {
		cd[0][0] = h.getDouble("CD1_1", 0.0);
		cd[0][1] = h.getDouble("CD1_2", 0.0);
		cd[1][0] = h.getDouble("CD2_1", 0.0);
		cd[1][1] = h.getDouble("CD2_2", 0.0);
	}

	/**
	 * Each CD row is the PC row scaled by that axis's CDELT; absent PC terms default to the
	 * identity and absent CDELT values to 1.
	 */
	private void loadPcCDELTMatrix(FitsHeaderInfo h) {
		double cdelt1 = h.getDouble("CDELT1", 1.0);
		double cdelt2 = h.getDouble("CDELT2", 1.0);
		double pc11 = h.getDouble("PC1_1", 1.0);
		double pc12 = h.getDouble("PC1_2", 0.0);
		double pc21 = h.getDouble("PC2_1", 0.0);
		double pc22 = h.getDouble("PC2_2", 1.0);
		cd[0][0] = pc11 * cdelt1;
		cd[0][1] = pc12 * cdelt1;
		cd[1][0] = pc21 * cdelt2;
		cd[1][1] = pc22 * cdelt2;
	}

	private void loadCrotaCDELTMatrix(FitsHeaderInfo h) {
		double cdelt1 = h.getDouble("CDELT1", 1.0);
		double cdelt2 = h.getDouble("CDELT2", 1.0);
		// CROTA2 takes precedence over CROTA1. For example, CROTA 90 with CDELT1 = -0.001 and
		// CDELT2 = 0.001 gives cos ≈ 0, sin = 1 and cd ≈ [[0, -0.001], [-0.001, 0]].
		double crota = h.getDouble("CROTA2", h.getDouble("CROTA1", 0.0));
		double theta = Math.toRadians(crota);
		double cos = Math.cos(theta);
		double sin = Math.sin(theta);
		cd[0][0] = cdelt1 * cos;
		cd[0][1] = -cdelt2 * sin;
		cd[1][0] = cdelt1 * sin;
		cd[1][1] = cdelt2 * cos;
	}

	/**
	 * No rotation: the CDELT values fill the diagonal, with 1 used when a value is absent.
	 */
	private void loadSimpleCDELT(FitsHeaderInfo h) {
		cd[0][0] = h.getDouble("CDELT1", 1.0);
		cd[0][1] = 0.0;
		cd[1][0] = 0.0;
		cd[1][1] = h.getDouble("CDELT2", 1.0);
	}

	/**
	 * Reads the code from index 5 and cuts it at the next dash, so RA---TAN and RA---TAN-SIP both
	 * give TAN. Values shorter than 8 characters, and codes not in the enum, give UNKNOWN.
	 */
	private static Projection extractProjection(String ctype) {
		if (ctype == null || ctype.length() < 8) {
			return Projection.UNKNOWN;
		}
		String proj = ctype.substring(5);
		int dash = proj.indexOf('-');
		if (dash >= 0) {
			proj = proj.substring(0, dash);
		}
		try {
			return Projection.valueOf(proj.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return Projection.UNKNOWN;
		}
	}

	/**
	 * The input is 0-based, and adding 1 makes it FITS 1-based before CRPIX is subtracted; for
	 * example, x = 0 with CRPIX1 = 512.5 gives dx = -511.5. SIP corrects these offsets before the
	 * matrix is applied.
	 */
	public double[] pixelToProjectedPlane(double x, double y) {
		// FITS pixel coords: (1,1) = center bottom left
		double fitsX = x + 1;
		double fitsY = y + 1; // FITS -> 1-based
		double dx = fitsX - crpix1;
		double dy = fitsY - crpix2;
		if (sip != null) {
			double[] d = sip.apply(dx, dy);
			dx = d[0];
			dy = d[1];
		}
		// Apply CD/PC/CROTA transformation: [xi, eta] = [CD] * [dx, dy]
		double xi = cd[0][0] * dx + cd[0][1] * dy;
		double eta = cd[1][0] * dx + cd[1][1] * dy;
		return new double[] { xi, eta };
	}

	public RaDec pixelToWorld(double x, double y) {
		double[] p = pixelToProjectedPlane(x, y);
		double xi = p[0];
		double eta = p[1];
		RaDec raDec;
		// SIN and AIT return null for points outside their valid region, so callers of
		// pixelToWorld must handle null.
		switch (projection) {
		case TAN:
			raDec = projectTAN(xi, eta);
			break;
		case SIN:
			raDec = projectSIN(xi, eta);
			break;
		case CAR:
			raDec = projectCAR(xi, eta);
			break;
		case AIT:
			raDec = projectAIT(xi, eta);
			break;
		case ARC:
			raDec = projectARC(xi, eta);
			break;

		default:
			// UNKNOWN adds the plane offsets to CRVAL linearly, without wrapping RA.
			raDec = new RaDec(crval1 + xi, crval2 + eta);
			break;
		}
		return raDec;
	}

	public RaDec projectARC(double xiDeg, double etaDeg) {
		double xi = Math.toRadians(xiDeg);
		double eta = Math.toRadians(etaDeg);
		// r is the angular distance from the reference point in radians.
		double r = Math.sqrt(xi * xi + eta * eta);

		double raRad, decRad;
		// r = 0 is handled separately to avoid the division by r in the Dec formula.
		if (r == 0) {
			raRad = ra0Rad;
			decRad = dec0Rad;
		} else {
			// Inverse ARC projection
			decRad = Math.asin(Math.cos(r) * Math.sin(dec0Rad) + eta * Math.sin(r) * Math.cos(dec0Rad) / r);
			raRad = ra0Rad + Math.atan2(xi * Math.sin(r), r * Math.cos(dec0Rad) * Math.cos(r) - eta * Math.sin(dec0Rad) * Math.sin(r));
		}

		return normalizeRaDec(raRad, decRad);
	}

	public RaDec projectTAN(double xiDeg, double etaDeg) {
		double xi = Math.toRadians(xiDeg);
		double eta = Math.toRadians(etaDeg);
		// The gnomonic inverse is written with atan2, so nothing is divided. At xi = eta = 0 it
		// returns CRVAL1 and CRVAL2, with RA wrapped.
		double denominator = Math.cos(dec0Rad) - eta * Math.sin(dec0Rad);
		double raRad = ra0Rad + Math.atan2(xi, denominator);
		double decRad = Math.atan2(Math.sin(dec0Rad) + eta * Math.cos(dec0Rad), Math.hypot(denominator, xi));
		return normalizeRaDec(raRad, decRad);
	}

	public RaDec projectSIN(double xiDeg, double etaDeg) {
		double xi = Math.toRadians(xiDeg);
		double eta = Math.toRadians(etaDeg);
		double rho2 = xi * xi + eta * eta;
		// A value of rho² above 1 lies outside the unit disc of the plane, so null is returned.
		if (rho2 > 1) {
			return null;
		}
		double z = Math.sqrt(1 - rho2);
		double decRad = Math.asin(z * Math.sin(dec0Rad) + eta * Math.cos(dec0Rad));
		double raRad = ra0Rad + Math.atan2(xi, z * Math.cos(dec0Rad) - eta * Math.sin(dec0Rad));
		return normalizeRaDec(raRad, decRad);
	}

	public RaDec projectCAR(double xiDeg, double etaDeg) {
		// A plain linear mapping: RA wraps, but Dec is not clamped.
		double raDeg = crval1 + xiDeg;
		double decDeg = crval2 + etaDeg;
		return new RaDec(normalizeRa(raDeg), decDeg);
	}

	public RaDec projectAIT(double xiDeg, double etaDeg) {
		double x = Math.toRadians(xiDeg);
		double y = Math.toRadians(etaDeg);
		// z² falls below 1/2 outside the Aitoff ellipse (and the root gives NaN further out); both
		// cases return null. At x = y = 0, z = 1, which gives the native point (0, 0) and so RA =
		// CRVAL1 and Dec = CRVAL2.
		double z = Math.sqrt(1 - (x * x) / 16 - (y * y) / 4);
		if (Double.isNaN(z) || z * z < 0.5) {
			return null;
		}
		// Native latitude and longitude, then rotated so that the native point (0, 0) lies at CRVAL.
		double theta = Math.asin(y * z);
		double phi = 2 * Math.atan2(x * z / 2, 2 * (z * z) - 1);
		double decRad = Math.asin(Math.cos(theta) * Math.cos(phi) * Math.sin(dec0Rad) + Math.sin(theta) * Math.cos(dec0Rad));
		double raRad = ra0Rad + Math.atan2(Math.cos(theta) * Math.sin(phi), Math.cos(theta) * Math.cos(phi) * Math.cos(dec0Rad) - Math.sin(theta) * Math.sin(dec0Rad));
		return normalizeRaDec(raRad, decRad);
	}

	private RaDec normalizeRaDec(double raRad, double decRad) {
		// Converts both angles to degrees and wraps RA, while Dec passes through unchanged.
		double raDeg = Math.toDegrees(raRad);
		double decDeg = Math.toDegrees(decRad);
		raDeg = normalizeRa(raDeg);
		return new RaDec(raDeg, decDeg);
	}

	private double normalizeRa(double raDeg) {
		// % keeps the sign, so -10 becomes 350 and 370 becomes 10.
		raDeg = raDeg % 360.0;
		if (raDeg < 0) {
			raDeg += 360.0;
		}
		return raDeg;
	}

	@Override
	public String toString() {
		// UNKNOWN is printed as none.
		return "Algorithm: " + algorithm + ", Projection: " + (projection == Projection.UNKNOWN ? "none" : projection.toString());
	}

}
