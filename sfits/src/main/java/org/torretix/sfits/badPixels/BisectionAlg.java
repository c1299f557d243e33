/*
 * Root finding by bisection for a monotonic function, used to find the threshold at which the
 * difference between a required and a found pixel count reaches zero.
 */
package org.torretix.sfits.badPixels;

import java.util.function.Function;

public class BisectionAlg {

    /**
     * Halves [a, b], keeping the half whose ends give values of opposite sign, until the value at
     * the midpoint is zero, the half-width of the interval is below tolerance, or maxIterations
     * halvings are done; the last midpoint is returned. When the ends do not bracket a root, the
     * interval shrinks toward b.
     */
    public static double bisection(double a, double b, double tolerance, int maxIterations, Function<Double, Double> f) {
        double fa = f.apply(a);
        double c = a;
        for (int i = 0; i < maxIterations; i++) {
            c = (a + b) / 2;
            double fc = f.apply(c);
            if (fc == 0 || (b - a) / 2 < tolerance) {
                return c;
            }
            if (Math.signum(fc) == Math.signum(fa)) {
                a = c;
                fa = fc;
            } else {
                b = c;
            }
        }
        return c;
    }
}
