/*
 * Logarithmic stretch between the data minimum and maximum, as log(1 + A * x) / log(1 + A) for x
 * in 0..1, which brings out faint nebulosity and background detail.
 */
package org.torretix.stretch;

public class LogStretch extends LinearStretch {

    private static final double A = 1000;
    private static final double NORM = Math.log1p(A);

    @Override
    public Double apply(Double value) {
        return Math.log1p(A * normalize(value)) / NORM;
    }
}
