/*
 * Draws a fixed-size 256-bin histogram on an SWT canvas, with axes, optional grid lines and
 * optional axis numbers. It can show one luminance channel, three RGB channels, or both overlaid.
 * The setters validate and copy the arrays, then request a redraw. The paint listener calls
 * drawHistogramWithAxes, which lays out axes from the margins and draws each non-null channel with
 * drawChannel. Margins, label options and colors come from a FixedSizeHistogramConfig, resolved
 * once in the constructor and switched to dark variants when the desktop background is dark. Bin
 * values are clamped to a fixed maximum of 100, so callers are expected to pass percentages.
 */
package org.torretix.sfits.info.composite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.torretix.sfits.util.BRoundUtil;

public class FixedSizeHistogramComposite extends Composite {
    private Canvas canvas;
    /**
     * Channel arrays are private copies of length 256, or null when not set. rData, gData and
     * bData are only ever assigned together, so either all three are null or none is.
     */
    private int[] lData = null;
    private int[] rData = null;
    private int[] gData = null;
    private int[] bData = null;
    private final int canvasWidth;
    private final int canvasHeight;

    // Margins for axes
    private int marginLeft = 40;
    private int marginBottom = 30;
    private int marginTop = 10;
    private int marginRight = 30;
    /**
     * Bar heights are scaled against this fixed maximum, not the largest bin. A bin of 50 fills
     * half the plot height, and any bin above 100 fills it fully.
     */
    private final int yMax = 100; // maximum count percent for scaling

    private Color backColor;
    private Color activeColor;
    private Color lHistColor;
    private Color rHistColor;
    private Color gHistColor;
    private Color bHistColor;
    private Color neutralColor;
    private boolean showAxesNumbers;
    /**
     * Both values must be non-null for the X labels to switch from bin indices to scaled values.
     * They are set only through setRangeToDisplay.
     */
    private Double rangeMin;
    private Double rangeMax;
    private boolean showYLabels;

    public FixedSizeHistogramComposite(Composite parent, int style, int width, int height, boolean showAxesNumbers) {
        this(parent, style, width, height, new FixedSizeHistogramConfig().withShowAxesNumbers(showAxesNumbers));
    }

    public FixedSizeHistogramComposite(Composite parent, int style, int width, int height, FixedSizeHistogramConfig config) {
        super(parent, style);
        this.showAxesNumbers = config.showAxesNumbers;
        this.marginBottom = config.marginBottom;
        this.marginTop = config.marginTop;
        this.marginLeft = config.marginLeft;
        this.marginRight = config.marginRight;
        this.showYLabels = config.showYLabels;
        // Without axis numbers the margins are halved by integer division. The defaults
        // 40/30/10/30 become 20/15/5/15.
        if (!showAxesNumbers) {
            this.marginLeft /= 2;
            this.marginBottom /= 2;
            this.marginTop /= 2;
            this.marginRight /= 2;
        }
        this.canvasWidth = width;
        this.canvasHeight = height;

        // Initialize colors using current display
        Display display = getDisplay();
        // A config color wins when given; otherwise a system color is used. The dark-desktop block
        // below repeats this choice with the dark variants.
        this.backColor = config.backColorForLightDesktop != null
                ? config.backColorForLightDesktop
                : display.getSystemColor(SWT.COLOR_WHITE);
        this.activeColor = display.getSystemColor(SWT.COLOR_BLACK);
        this.lHistColor = config.lForeColorForLightDesktop != null
                ? config.lForeColorForLightDesktop
                : display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
        this.neutralColor = display.getSystemColor(SWT.COLOR_GRAY);
        this.rHistColor = display.getSystemColor(SWT.COLOR_RED);
        this.gHistColor = display.getSystemColor(SWT.COLOR_GREEN);
        this.bHistColor = display.getSystemColor(SWT.COLOR_BLUE);

        if (isDarkDesktop()) {
            this.backColor = config.backColorForDarkDesktop != null
                    ? config.backColorForDarkDesktop
                    : display.getSystemColor(SWT.COLOR_BLACK);
            this.activeColor = display.getSystemColor(SWT.COLOR_WHITE);
            lHistColor = config.lForeColorForDarkDesktop != null
                    ? config.lForeColorForDarkDesktop
                    : display.getSystemColor(SWT.COLOR_DARK_MAGENTA);
            neutralColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);
        }

        setLayout(new FillLayout());

        canvas = new Canvas(this, SWT.NONE);
        // The canvas size matches computeSize, which always reports the constructor's width and
        // height whatever hints the layout passes.
        canvas.setSize(canvasWidth, canvasHeight);
        canvas.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
                drawHistogramWithAxes(e);
            }
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(canvasWidth, canvasHeight);
    }

    public void setlData(int[] data) {
        if (data == null || data.length != 256) {
            throw new IllegalArgumentException("Array must have size of 256");
        }
        // The array is cloned, so later changes by the caller do not show until the setter is
        // called again.
        lData = data.clone();
        canvas.redraw();
    }

    /**
     * Zeroes the copied arrays in place and keeps them non-null. The axes are still drawn, but
     * every bar has height zero.
     */
    public void clearHistogram() {
        if (lData != null) {
            for (int i = 0; i < 256; i++) {
                lData[i] = 0;
            }
        }
        if (rData != null) {
            // gData and bData can be indexed without their own null checks because they are always
            // set together with rData.
            for (int i = 0; i < 256; i++) {
                rData[i] = 0;
                gData[i] = 0;
                bData[i] = 0;
            }
        }
        canvas.redraw();
    }

    public void setHistogramData(int[] rData, int[] gData, int[] bData) {
        if (rData == null || gData == null || bData == null ||
            rData.length != 256 || gData.length != 256 || bData.length != 256) {
            throw new IllegalArgumentException("RGB arrays must have size of 256");
        }
        this.rData = rData.clone();
        this.gData = gData.clone();
        this.bData = bData.clone();
        canvas.redraw();
    }

    private void drawHistogramWithAxes(PaintEvent e) {
        int width = canvasWidth;
        int height = canvasHeight;

        // Background
        e.gc.setBackground(backColor);
        e.gc.fillRectangle(0, 0, width, height);

        // Axes
        e.gc.setForeground(neutralColor);
        e.gc.setLineWidth(1);
        // Draw border
        e.gc.drawRectangle(0, 0, width - 1, height - 1);
        // Y axis
        int yAxisX = marginLeft;
        int yAxisTop = marginTop;
        int yAxisBottom = height - marginBottom;
        e.gc.drawLine(yAxisX, yAxisTop, yAxisX, yAxisBottom);
        // X axis
        int xAxisY = yAxisBottom;
        int xAxisLeft = marginLeft;
        int xAxisRight = width - marginRight;
        e.gc.drawLine(xAxisLeft, xAxisY, xAxisRight, xAxisY);

        if (showYLabels) {
            // Y axis grid lines and labels
            int divisions = 5;
            for (int i = 0; i <= divisions; i++) {
                // Divides the plot height into five equal steps from the bottom up. With a plot
                // height of 200, the lines sit at 0, 40, ... 200 pixels above the X axis and are
                // labelled 0, 20, ... 100.
                int y = yAxisBottom - i * (yAxisBottom - yAxisTop) / divisions;
                e.gc.setForeground(neutralColor);
                e.gc.drawLine(yAxisX, y, xAxisRight, y);
                if (showAxesNumbers) {
                    e.gc.setForeground(activeColor);
                    String label = Integer.toString(100 * i / divisions);
                    Point ts = e.gc.textExtent(label);
                    // The label is right-aligned 5 pixels left of the Y axis and centred
                    // vertically on its grid line.
                    e.gc.drawText(label, yAxisX - ts.x - 5, y - ts.y / 2, true);
                }
            }
        }

        int[] xLabels = {0, 64, 128, 192, 255};
        for (int val : xLabels) {
            // Maps a bin index to a pixel by the same val/256 scale as the bars. With width 300
            // and margins 40 and 30, 128 lands at 40 + 115 = 155, and 255 lands at 269, one pixel
            // short of the right end.
            int x = marginLeft + (int) ((width - marginLeft - marginRight) * (val / 256.0));
            e.gc.setForeground(neutralColor);
            e.gc.drawLine(x, xAxisY, x, xAxisY + 4);
            if (showAxesNumbers) {
                String label;
                if (rangeMin != null && rangeMax != null) {
                    // With a range set, the label shows the bin scaled into that range rather than
                    // the raw index. For a range 0..1000, bin 128 scales to about 501.96 before
                    // rounding to two significant digits.
                    label = BRoundUtil.roundToSignificant(scaleToRange(val, rangeMin, rangeMax), 2);
                } else {
                    label = Integer.toString(val);
                }
                Point ts = e.gc.textExtent(label);
                e.gc.drawText(label, x - ts.x / 2, xAxisY + 5, true);
            }
        }

        int histogramWidth = width - marginLeft - marginRight;
        int histogramHeight = yAxisBottom - yAxisTop;
        // Bars may be narrower than a pixel. A 230-pixel plot gives about 0.898 pixels per bin.
        double barWidth = histogramWidth / 256.0; // 256 bins

        // Draw channels in order: L, B, G, R (drawn last = on top)
        if (lData != null) {
            // Each later channel is drawn over the earlier ones with decreasing alpha: L fully
            // opaque, then B 200, G 180 and R 160, so overlaps remain visible.
            drawChannel(e, lData, lHistColor, barWidth, histogramHeight, yAxisBottom, 255);
        }
        if (bData != null) {
            drawChannel(e, bData, bHistColor, barWidth, histogramHeight, yAxisBottom, 200);
        }
        if (gData != null) {
            drawChannel(e, gData, gHistColor, barWidth, histogramHeight, yAxisBottom, 180);
        }
        if (rData != null) {
            drawChannel(e, rData, rHistColor, barWidth, histogramHeight, yAxisBottom, 160);
        }
    }

    private void drawChannel(PaintEvent e, int[] data, Color color,
                             double barWidth, int histogramHeight, int yAxisBottom, int alpha) {
        e.gc.setBackground(color);
        // The previous alpha is saved and restored so the next channel and the axis drawing are
        // not affected by this channel's transparency.
        int origAlpha = e.gc.getAlpha();
        e.gc.setAlpha(alpha); // Semi-transparent for overlapping

        for (int i = 0; i < 256; i++) { // 256 bins
            int value = data[i];
            value = Math.min(value, yMax); // Use fixed maximum
            int barHeight = (int) (value / (double) yMax * histogramHeight);
            int x = marginLeft + (int) (i * barWidth);
            int y = yAxisBottom - barHeight;
            // The width is rounded up so that sub-pixel bars still cover at least one pixel.
            // Neighbouring bars may then overlap instead of leaving gaps.
            e.gc.fillRectangle(x, y, (int) Math.ceil(barWidth), barHeight);
        }

        e.gc.setAlpha(origAlpha); // Restore alpha
    }

    public Canvas getCanvas() {
        return canvas;
    }

    // Returns true if the current desktop/theme is dark
    public static boolean isDarkDesktop() {
        Display display = Display.getDefault();
        Color bg = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
        RGB rgb = bg.getRGB();
        int brightness = (rgb.red + rgb.green + rgb.blue) / 3;
        return brightness < 128;
    }

    /**
     * Only stores the range; no redraw is requested, so the new labels show on the next paint.
     */
    public void setRangeToDisplay(double rangeMin, double rangeMax) {
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
    }

    public void setToolTipText(String text) {
        canvas.setToolTipText(text);
    }

    /**
     * Linearly maps 0..255 onto rangeMin..rangeMax, so 0 gives rangeMin and 255 gives rangeMax.
     * Inputs outside 0..255 are clamped to the ends, for example -10 gives rangeMin.
     */
    public static double scaleToRange(double value0To255, double rangeMin, double rangeMax) {
        // Map value from [0,255] to [rangeMin,rangeMax]
        double val = rangeMin + ((value0To255 / 255.0) * (rangeMax - rangeMin));
        // Clamp to [rangeMin, rangeMax]
        if (val < rangeMin) {
            return rangeMin;
        }
        if (val > rangeMax) {
            return rangeMax;
        }
        return val;
    }

    /**
     * A fluent builder whose setters each return the same instance for chaining. Null colors mean
     * the constructor falls back to system colors, and the margin defaults match the composite's
     * own field defaults.
     */
    public static class FixedSizeHistogramConfig {
        private int marginLeft = 40;
        private int marginBottom = 30;
        private int marginTop = 10;
        private int marginRight = 30;
        private boolean showAxesNumbers;
        private Color backColorForLightDesktop;
        private Color backColorForDarkDesktop;
        private Color lForeColorForLightDesktop;
        private Color lForeColorForDarkDesktop;
        private boolean showYLabels;

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withMarginBottom(int marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withMarginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withShowAxesNumbers(boolean showAxesNumbers) {
            this.showAxesNumbers = showAxesNumbers;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withBackColor(Color backColorForLightDesktop,
                                                                                  Color backColorForDarkDesktop) {
            this.backColorForLightDesktop = backColorForLightDesktop;
            this.backColorForDarkDesktop = backColorForDarkDesktop;
            return this;
        }

        public FixedSizeHistogramComposite.FixedSizeHistogramConfig withShowYLabels(boolean showYLabels) {
            this.showYLabels = showYLabels;
            return this;
        }

        public FixedSizeHistogramConfig withLForeColor(Color lForeColorForLightDesktop, Color lForeColorForDarkDesktop) {
            this.lForeColorForLightDesktop = lForeColorForLightDesktop;
            this.lForeColorForDarkDesktop = lForeColorForDarkDesktop;
            return this;
        }
    }
}
