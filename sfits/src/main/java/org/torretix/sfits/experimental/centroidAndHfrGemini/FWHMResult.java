/*
 * Holds the X and Y FWHM widths; both derived values are NaN if either width is NaN.
 */
package org.torretix.sfits.experimental.centroidAndHfrGemini;

public class FWHMResult {
    public final double fwhmX;
    public final double fwhmY;

    public FWHMResult(double x, double y) {
        this.fwhmX = x;
        this.fwhmY = y;
    }

    public double getTotalFWHM() {
        if (Double.isNaN(fwhmX) || Double.isNaN(fwhmY)) return Double.NaN;
        // Geometric mean of the two widths.
        return Math.sqrt(fwhmX * fwhmY);
    }

    public double getEllipticity() {
        if (Double.isNaN(fwhmX) || Double.isNaN(fwhmY) || fwhmX == 0 || fwhmY == 0) return Double.NaN;
        double a = Math.max(fwhmX, fwhmY);
        double b = Math.min(fwhmX, fwhmY);
        // One minus minor over major: widths 3 and 4 give 0.25, and equal widths give 0.
        return 1.0 - (b / a);
    }
}
