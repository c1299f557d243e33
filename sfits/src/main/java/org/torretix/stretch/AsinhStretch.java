/*
 * Inverse hyperbolic sine stretch between the data minimum and maximum: faint values are lifted
 * strongly while bright ones are compressed, as asinh(BETA * x) / asinh(BETA) for x in 0..1.
 */
package org.torretix.stretch;

public class AsinhStretch extends LinearStretch {

    private static final double BETA = 500;
    private static final double NORM = asinh(BETA);

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    @Override
    public Double apply(Double value) {
        return asinh(BETA * normalize(value)) / NORM;
    }
}
