/*
 * Maps the data minimum to black and the data maximum to white in a straight line. When all
 * samples are equal, the value range given to init is used instead.
 */
package org.torretix.stretch;

public class LinearStretch implements Stretch {

    protected double black;
    protected double white;

    @Override
    public void init(double[] data, double from, double to) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double v : data) {
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
        setPoints(min, max, from, to);
    }

    /**
     * Falls back to from..to when low..high is empty, so a flat image does not divide by zero.
     */
    protected void setPoints(double low, double high, double from, double to) {
        if (high > low) {
            black = low;
            white = high;
        } else {
            black = from;
            white = to > from ? to : from + 1;
        }
    }

    /**
     * Position of the value between the black and white points, clamped to 0..1.
     */
    protected double normalize(double value) {
        double x = (value - black) / (white - black);
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    @Override
    public Double apply(Double value) {
        return normalize(value);
    }
}
