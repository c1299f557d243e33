/*
 * Transfer function from a raw sample value to a display level between 0 (black) and 1 (white).
 * init must be called once with the samples and their value range before apply is used, so each
 * stretch can take its black and white points from the data.
 */
package org.torretix.stretch;

import java.util.function.Function;

public interface Stretch extends Function<Double, Double> {

    void init(double[] data, double from, double to);
}
