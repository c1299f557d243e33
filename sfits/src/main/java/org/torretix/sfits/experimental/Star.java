/*
 * Mutable data holder for a detected star. It keeps the position, an intensity that is NaN unless
 * a constructor sets it, and snr. The hfr, fwhmOverall and fwhmResult fields are filled in later
 * by callers, and a null fwhmResult marks that it was never computed.
 */
package org.torretix.sfits.experimental;

import org.torretix.sfits.experimental.centroidAndHfrGemini.FWHMResult;

public class Star {

    public double x;

    public double y;

    public double intensity = Double.NaN;
    
    public double hfr;
    
    public double snr;
    
    public FWHMResult fwhmResult;
    
    public double fwhmOverall;

    public Star(double x, double y, double intensity) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
    }

    public Star(double x, double y, double intensity, double snr) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
        this.snr = snr;
    }

    public Star(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
