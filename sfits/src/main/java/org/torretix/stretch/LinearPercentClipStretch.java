/*
 * Linear stretch between the 0.5 and 99.5 percentiles of the data, so the darkest and brightest
 * half percent of the samples (hot pixels, saturated stars) are clipped to black and white. The
 * percentiles come from a 65536-bin histogram over the value range given to init.
 */
package org.torretix.stretch;

public class LinearPercentClipStretch extends LinearStretch {

    private static final int BINS = 65536;
    private static final double LOW_PERCENT = 0.5;
    private static final double HIGH_PERCENT = 99.5;

    @Override
    public void init(double[] data, double from, double to) {
        double span = to > from ? to - from : 1;
        long[] counts = new long[BINS];
        for (double v : data) {
            counts[toBin(v, from, span)]++;
        }
        double low = percentile(counts, data.length, LOW_PERCENT, from, span, false);
        double high = percentile(counts, data.length, HIGH_PERCENT, from, span, true);
        setPoints(low, high, from, to);
    }

    private static int toBin(double v, double from, double span) {
        int bin = (int) ((v - from) / span * (BINS - 1));
        return bin < 0 ? 0 : (bin >= BINS ? BINS - 1 : bin);
    }

    /**
     * Lower edge of the bin where the cumulative count passes the percentile, or its upper edge
     * for the high point, so a value sitting alone in that bin stays inside low..high.
     */
    private static double percentile(long[] counts, int total, double percent, double from, double span, boolean upperEdge) {
        double limit = total * percent / 100;
        long cumulative = 0;
        int bin = BINS - 1;
        for (int i = 0; i < BINS; i++) {
            cumulative += counts[i];
            if (cumulative > limit) {
                bin = i;
                break;
            }
        }
        return from + (bin + (upperEdge ? 1 : 0)) * span / (BINS - 1);
    }
}
