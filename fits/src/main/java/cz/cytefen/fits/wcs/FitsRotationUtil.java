/*
 * Derives an image rotation angle in radians from FITS header keywords. It tries PC2_1/PC1_1
 * first, then CD2_1/CD1_1, then CROTA2 with CDELT1 and CDELT2, and it reports 0 when only the two
 * CDELT values exist. rotationRad returns an empty Optional when none of these sets is complete,
 * and calcRotationRad turns that case into an exception. rotationRadToPositionAngle converts a
 * result into a position angle wrapped into [-π, π].
 */
package cz.cytefen.fits.wcs;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.Optional;

public class FitsRotationUtil {

	/**
	 * A pair counts only when both keys are present; a single key falls through to the next
	 * source.
	 */
	public static Optional<Double> rotationRad(FitsHeaderInfo fitsHeaderInfo) {
		Double pc21 = fitsHeaderInfo.getDouble("PC2_1");
		Double pc11 = fitsHeaderInfo.getDouble("PC1_1");
		if (pc21 != null && pc11 != null) {
			return Optional.of(calcByPc(pc21 * fitsHeaderInfo.getDouble("CDELT2", 1.0), pc11 * fitsHeaderInfo.getDouble("CDELT1", 1.0)));
		}
		Double cd21 = fitsHeaderInfo.getDouble("CD2_1");
		Double cd11 = fitsHeaderInfo.getDouble("CD1_1");
		if (cd21 != null && cd11 != null) {
			return Optional.of(calcByCd(cd21, cd11));
		}
		Double cdelt1 = fitsHeaderInfo.getDouble("CDELT1");
		Double cdelt2 = fitsHeaderInfo.getDouble("CDELT2");
		Double crota2 = fitsHeaderInfo.getDouble("CROTA2");
		if (crota2 != null && cdelt1 != null && cdelt2 != null) {
			return Optional.of(calcByCrotaCdelt(crota2, cdelt1, cdelt2));
		}
		else if (cdelt1 != null && cdelt2 != null) {
			return Optional.of(0.0);
		}
		return Optional.empty();
	}

	private static double calcByCd(double cd21, double cd11) {
		// π minus atan2 lies in [0, 2π], and % maps 2π to 0. For example, CD2_1 = 0 with CD1_1 = 1
		// gives π, and CD1_1 = -1 gives 0.
		return (Math.PI - Math.atan2(cd21, cd11)) % (Math.PI * 2); // +180deg
	}

	private static double calcByPc(double pc21, double pc11) {
		// Uses the same formula as calcByCd, applied to the PC terms scaled by CDELT2 and CDELT1.
		return (Math.PI - Math.atan2(pc21, pc11)) % (Math.PI * 2); // +180deg
	}

	/**
	 * Works in degrees: adds 180 when CDELT1 and CDELT2 have opposite signs, then negates the
	 * angle unless arrayFlip is set.
	 */
	private static double calcByCrotaDeltLegacy(boolean arrayFlip, Double cdelt1, Double cdelt2, Double crota2) {
		double angleDeg = crota2;
		if (cdelt1 * cdelt2 < 0) {
			angleDeg = angleDeg + 180;
		}
		if (!arrayFlip) {
			angleDeg = -angleDeg;
		}
		return angleDeg;
	}

	/**
	 * The result depends only on CROTA2 and the sign of cdelt1, and takes π minus the angle as
	 * calcByCd does. For example, CROTA2 = 30 with CDELT1 = -0.001 gives 180° minus atan2(-0.0005,
	 * -0.000866) = 330°, about 5.760 rad.
	 */
	private static double calcByCrotaCdelt(double crota2, double cdelt1, double cdelt2) {
        double theta = Math.toRadians(crota2);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);

        double cd11 = cdelt1 * cos;
        double cd21 = cdelt1 * sin;

        // Angle of RA axis
        double raAngleRad = Math.atan2(cd21, cd11);

        return (Math.PI - raAngleRad) % (Math.PI * 2); // +180deg
	}

	public static double rotationRadToPositionAngle(double rotationRad) {
		// Adding π and then running the loops keeps the value in [-π, π]; for example, a rotation
		// of π gives 2π, which wraps to 0.
		double pa = rotationRad + Math.PI; // +180deg
		// Position angle where:
		// 0° = North
		// 90° = East
		// 180° = South
		// 270° = West
		while (pa > Math.PI) {
			pa -= 2 * Math.PI;
		}
		while (pa < -Math.PI) {
			pa += 2 * Math.PI;
		}
		return pa;
	}

	public static double calcRotationRad(FitsHeaderInfo fitsHeaderInfo) {
		return rotationRad(fitsHeaderInfo).orElseThrow(
				() -> new UnsupportedOperationException("Fits doesn't contain data to calculate rotation"));
	}

}
