/*
 * A sky position in degrees: right ascension (or galactic longitude) and declination (or
 * galactic latitude).
 */
package cz.cytefen.math.astro;

public class RaDec {
    public final double ra;
    public final double dec;

    public RaDec(double ra, double dec) {
        this.ra = ra;
        this.dec = dec;
    }
}
