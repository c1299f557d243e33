/*
 * Loads the SIP coefficient grids A and B from a FITS header and adds their polynomial values to
 * pixel offsets. Distortion is enabled only when both A_ORDER and B_ORDER exist; otherwise apply
 * returns the offsets unchanged.
 */
package cz.cytefen.fits.wcs;

import cz.cytefen.fits.util.FitsHeaderInfo;

public class SipDistortion {

	public final int aOrder;
	public final int bOrder;
	public final double[][] A, B;
	public final boolean enabled;

	public SipDistortion(FitsHeaderInfo h) {
		if (h.containsKey("A_ORDER") && h.containsKey("B_ORDER")) {
			this.enabled = true;
			aOrder = h.getInt("A_ORDER", 0);
			bOrder = h.getInt("B_ORDER", 0);
			A = loadPoly(h, "A", aOrder);
			B = loadPoly(h, "B", bOrder);
		} else {
			this.enabled = false;
			aOrder = 0;
			bOrder = 0;
			A = B = null;
		}
	}

	public static boolean hasSip(FitsHeaderInfo h) {
		return h.containsKey("A_ORDER") && h.containsKey("B_ORDER");
	}

	private double[][] loadPoly(FitsHeaderInfo h, String prefix, int order) {
		// The grid is (order+1) square, and i and j each run from 0 to order; terms with i + j
		// below 2, and keys that are absent, stay 0.
		double[][] p = new double[order + 1][order + 1];
		for (int i = 0; i <= order; i++) {
			for (int j = 0; j <= order; j++) {
				if (i + j < 2) {
					continue;
				}
				String key = prefix + "_" + i + "_" + j;
				if (h.containsKey(key)) {
					p[i][j] = h.getDouble(key, 0.0);
				}
			}
		}
		return p;
	}

	public double[] apply(double dx, double dy) {
		if (!enabled) {
			return new double[] { dx, dy };
		}

		double du = 0, dv = 0;

		// Each coefficient A[i][j] multiplies dx^i·dy^j; for example, A_2_0 = 1e-6 with dx = 100
		// adds 0.01 to dx.
		for (int i = 0; i <= aOrder; i++) {
			for (int j = 0; j <= aOrder; j++) {
				if (i + j < 2) {
					continue;
				}
				du += A[i][j] * Math.pow(dx, i) * Math.pow(dy, j);
			}
		}

		for (int i = 0; i <= bOrder; i++) {
			for (int j = 0; j <= bOrder; j++) {
				if (i + j < 2) {
					continue;
				}
				dv += B[i][j] * Math.pow(dx, i) * Math.pow(dy, j);
			}
		}

		// SIP applies directly to pixel coords (NOT CD-transformed)
		return new double[] { dx + du, dy + dv };
	}

}
