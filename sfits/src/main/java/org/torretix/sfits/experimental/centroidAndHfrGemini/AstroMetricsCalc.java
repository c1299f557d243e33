/*
 * Measures star size in a 2D image indexed data[y][x], given a centroid and an analysis radius.
 * Each public measurement first calls estimateBackground, which takes the median of pixels in a
 * ring outside the radius and yields NaN when that ring is empty. calculateHFR sorts
 * background-subtracted pixels by distance and interpolates the radius that encloses half the
 * positive flux. calculateFWHM walks the same kind of sorted list until values drop below half the
 * peak, then doubles that radius. calculateFWHM_XY instead samples single pixels along the
 * horizontal and vertical lines through the center, using findHalfPoint and getValueAt, and
 * returns both widths in an FWHMResult.
 */
package org.torretix.sfits.experimental.centroidAndHfrGemini;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Calculates Half-Flux Radius (HFR) and FWHM for a star image.
 * HFR is the radius of a circle centered on the star's centroid
 * that contains half of the star's total brightness (flux).
 */
public class AstroMetricsCalc {

    /**
     * Internal helper class to store pixel data for sorting to accumulate flux.
     */
    private static class PixelValue {
        /**
         * Euclidean distance of the pixel from the centroid, used as the sort key.
         */
        double distance;
        /**
         * Pixel value after background subtraction.
         */
        double value;

        PixelValue(double distance, double value) {
            this.distance = distance;
            this.value = value;
        }
    }

    /**
     * Calculates the Half-Flux Radius (HFR) of a star.
     *
     * This implementation:
     * 1. Estimates the local background level in a ring around the star.
     * 2. Subtracts background from pixels within the starRadius.
     * 3. Accumulates flux from the center outward (pixels sorted by distance).
     * 4. Linearly interpolates to find the distance 'reff' where 50% flux is reached.
     *
     * @param data A 2D array representing the pixel values of an image.
     * Indexed as data[row][column] (i.e., data[y][x]).
     * @param centerX The x-coordinate of the star's centroid.
     * @param centerY The y-coordinate of the star's centroid.
     * @param starRadius The radius (in pixels) of the circular area to analyze.
     * This should be large enough to encompass the star.
     * @return The calculated HFR value, or Double.NaN if calculation is not possible.
     */
    public static double calculateHFR(double[][] data, double centerX, double centerY, int starRadius) {

        // Step 1: Estimate the sky background level around the star
        // Sample pixels in a ring just outside the star's core.
        double background = estimateBackground(data, centerX, centerY, starRadius);

        // NaN means the ring held no in-image pixels, so no flux can be measured.
        if (Double.isNaN(background)) {
            return Double.NaN; // Error in background estimation
        }

        List<PixelValue> pixels = new ArrayList<>();
        double totalFlux = 0.0;

        // Requires at least one row; an empty array has already failed inside estimateBackground
        // on data[0].
        int height = data.length;
        int width = data[0].length;

        // Step 2: Gather all pixels within the core area, subtract background, and accumulate flux.
        // We iterate over a bounding box around the star center for efficiency.
        for (int y = (int) (centerY - starRadius); y <= centerY + starRadius; y++) {
            // The start is truncated by the int cast while the end is compared against the
            // unrounded double, so centerX 10.6 with radius 3 gives x from 7 to 13; out-of-image
            // columns are dropped by the check below.
            for (int x = (int) (centerX - starRadius); x <= centerX + starRadius; x++) {

                // Basic bounds checking for image edges
                if (x < 0 || x >= width || y < 0 || y >= height) {
                    continue;
                }

                // Calculate distance from the central position
                double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

                // Process only pixels within the defined starRadius
                if (distance <= starRadius) {
                    // Get background-subtracted value
                    // (Assuming data[y][x] is the pixel value)
                    double value = data[y][x] - background;

                    // Ignore pixels that are not above the background
                    if (value <= 0) {
                        // Only positive residuals count, so noise below the background cannot
                        // cancel star flux or make totalFlux negative.
                        continue;
                    }

                    pixels.add(new PixelValue(distance, value));
                    totalFlux += value;
                }
            }
        }

        // Handle cases with no valid flux
        if (totalFlux <= 0 || pixels.isEmpty()) {
            // NaN when no pixel inside the radius rose above the background.
            return Double.NaN;
        }

        // Step 3: Sort all pixels by distance from the central position
        pixels.sort(Comparator.comparingDouble(p -> p.distance));

        // Step 4: Accumulate flux from the center outward and find the half-flux point
        double targetFlux = totalFlux / 2.0;
        // Running sum of flux from the pixels already passed, and the distance of the last one,
        // which is the lower end of the interpolation band.
        double cumulativeFlux = 0.0;
        double lastDistance = 0.0;

        // Example: values 40, 30, 30 at distances 0, 1, 1.41 give a total of 100 and a target of
        // 50; after the first pixel the sum is 40, the second pushes it past 50 while needing only
        // 10 of its 30, so the result is 0 + (1 - 0) * 1/3 ≈ 0.33.
        for (PixelValue p : pixels) {
            // If the current pixel's addition crosses the 50% line
            if (cumulativeFlux + p.value >= targetFlux) {

                // The 50% line falls somewhere within this pixel (at 'p.distance').
                // We need to interpolate between 'lastDistance' (where flux was < 50%)
                // and 'p.distance' (where flux is now > 50%).

                // How much flux do we still need from this pixel?
                double neededFlux = targetFlux - cumulativeFlux;

                // What fraction of this pixel's flux is that?
                double fractionOfThisPixel = neededFlux / p.value;

                // Linearly interpolate to find the exact distance
                // (p.distance - lastDistance) is the "width" of this pixel's distance band
                double interpolatedDistance = lastDistance + (p.distance - lastDistance) * fractionOfThisPixel;

                // When the crossing happens at the first pixel, the band starts at 0, so the
                // result is fractionOfThisPixel times that pixel's distance.
                return interpolatedDistance; // This is 'reff'
            }

            // Not at the halfway point yet, add flux and update the last distance
            cumulativeFlux += p.value;
            lastDistance = p.distance;
        }

        // This state should not be reached if the logic is correct,
        // as cumulativeFlux should always reach targetFlux (which is < totalFlux).
        return Double.NaN;
    }

    /**
     * Estimates the local sky background value around a star.
     * It samples pixels in a ring/annulus just outside the star's core
     * and returns the median value to be robust against outlier pixels.
     *
     * @param data The 2D image data.
     * @param centerX Star's center x-coordinate.
     * @param centerY Star's center y-coordinate.
     * @param starRadius The radius used for the main star calculation.
     * @return The estimated background level, or Double.NaN if not enough data.
     */
    public static double estimateBackground(double[][] data, double centerX, double centerY, int starRadius) {
        // Collects raw, not background-subtracted, values of every in-image pixel whose squared
        // distance from the centroid lies between (starRadius+2)² and (starRadius+8)².
        List<Double> backgroundPixels = new ArrayList<>();

        // Define an annulus (ring) outside the main starRadius
        // Inner radius starts just outside the starRadius
        double innerRadiusSq = Math.pow(starRadius + 2, 2);
        // Outer radius defines the width of the background sampling ring
        double outerRadiusSq = Math.pow(starRadius + 8, 2); // 6-pixel wide ring

        // One pixel beyond the outer ring radius so the square box covers the whole annulus; for
        // starRadius 5 the ring spans 7 to 13 pixels and the box reaches 14 pixels each way.
        int ringSearchRadius = starRadius + 9;
        int height = data.length;
        int width = data[0].length;

        for (int y = (int) (centerY - ringSearchRadius); y <= (int) (centerY + ringSearchRadius); y++) {
            for (int x = (int) (centerX - ringSearchRadius); x <= (int) (centerX + ringSearchRadius); x++) {
                if (x < 0 || x >= width || y < 0 || y >= height) continue;

                // Squared distances are compared with squared radii, which avoids a square root
                // per pixel.
                double distSq = Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2);

                // Check if this pixel is inside our sampling ring
                if (distSq >= innerRadiusSq && distSq <= outerRadiusSq) {
                    backgroundPixels.add(data[y][x]);
                }
            }
        }

        // This happens when the whole annulus falls outside the image, for example a large
        // starRadius on a small image; every caller turns it into a NaN result.
        if (backgroundPixels.isEmpty()) {
            return Double.NaN; // No background pixels found to sample
        }

        // Use median for robustness (ignores cosmic rays, hot pixels, etc.)
        Collections.sort(backgroundPixels);
        // Median of the sorted ring values: an even count averages the two middle entries, so [1,
        // 2, 9, 10] gives 5.5, while an odd count takes the middle one.
        int size = backgroundPixels.size();
        if (size % 2 == 0) {
            return (backgroundPixels.get(size / 2 - 1) + backgroundPixels.get(size / 2)) / 2.0;
        } else {
            return backgroundPixels.get(size / 2);
        }
    }

    /**
     * Calculates the Full Width at Half Maximum (FWHM) of a star.
     * FWHM is the diameter of the circle where the star's flux is half
     * of its peak (maximum) flux.
     *
     * @param data The 2D image data (data[y][x]).
     * @param centerX The x-coordinate of the star's centroid.
     * @param centerY The y-coordinate of the star's centroid.
     * @param starRadius The radius to search around the centroid.
     * @return The calculated FWHM, or Double.NaN on error.
     */
    public static double calculateFWHM(double[][] data, double centerX, double centerY, int starRadius) {
        // Step 1: get local background
        double background = estimateBackground(data, centerX, centerY, starRadius);
        if (Double.isNaN(background)) {
            return Double.NaN;
        }

        // Step 2: Find the peak value (as a 3x3 area around the centroid to account for sub-pixel centers)
        double peakValue = 0;
        // The peak is the largest background-subtracted value in the 3x3 block around the
        // truncated centroid; it starts at 0, so a block entirely at or below background leaves it
        // 0 and the method returns NaN.
        for (int y = (int) centerY - 1; y <= (int) centerY + 1; y++) {
            for (int x = (int) centerX - 1; x <= (int) centerX + 1; x++) {
                if (x < 0 || x >= data[0].length || y < 0 || y >= data.length) {
                    continue;
                }
                // Subtract background for accurate peak
                double bgSubVal = data[y][x] - background;
                if (bgSubVal > peakValue) {
                    peakValue = bgSubVal;
                }
            }
        }

        if (peakValue <= 0) {
            return Double.NaN; // Not a valid peak
        }

        double halfMax = peakValue / 2.0;

        // Step 3: Collect all pixels in the star's radius
        List<PixelValue> pixels = new ArrayList<>();
        int height = data.length;
        int width = data[0].length;

        // Unlike calculateHFR, negative residuals are kept here, because the search below looks
        // for values falling under halfMax.
        for (int y = (int) (centerY - starRadius); y <= centerY + starRadius; y++) {
            for (int x = (int) (centerX - starRadius); x <= centerX + starRadius; x++) {
                if (x < 0 || x >= width || y < 0 || y >= height) continue;

                double distance = Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

                if (distance <= starRadius) {
                    double val = data[y][x] - background; // Use background-subtracted value
                    pixels.add(new PixelValue(distance, val)); // value is now value - background
                }
            }
        }

        // Step 4: Sort pixels by distance
        pixels.sort(Comparator.comparingDouble(p -> p.distance));

        // Step 5: Find the radius (rHalf) where flux value first dips below halfMax
        double lastDistance = 0.0;
        // The walk starts at distance 0 with the peak value, so if the nearest pixel is already
        // below halfMax the interpolation runs from the centre outward.
        double lastValue = peakValue; // We start "at" the peak

        // Pixels are visited in order of distance regardless of direction, so the first pixel
        // below halfMax anywhere around the star decides the radius. Example: halfMax 50, previous
        // pixel 60 at distance 1, current 40 at distance 1.41 give fraction (60-50)/20 = 0.5,
        // radius ≈ 1.21 and a returned FWHM ≈ 2.41.
        for (PixelValue p : pixels) {

            // Check if the current pixel value is below half max
            if (p.value < halfMax) {
                // The halfMax point lies between lastDistance (where value is higher) and p.distance

                // We need to find what fraction of the way (from lastValue to p.value) we must go to hit halfMax
                double valueRange = lastValue - p.value;

                if (valueRange == 0) {
                    return lastDistance * 2.0; // Values were identical, return early
                }

                double amountToHalfMax = lastValue - halfMax;
                double fractionOfGap = amountToHalfMax / valueRange;

                // Interpolate the distance
                double distanceRange = p.distance - lastDistance;
                double interpolatedDistance = lastDistance + (distanceRange * fractionOfGap);

                // INTERPOLATION COMPLETE: Return FWHM.
                return interpolatedDistance * 2.0;
            }

            // Not below halfMax yet, so update and continue.
            lastDistance = p.distance;
            lastValue = p.value;
        }

        // This state is reached if no pixel value below halfMax was found within starRadius
        return Double.NaN;
    }

    /**
     * Calculates the FWHM separately along the X and Y axes through the star center.
     *
     * @param data          The 2-dimensional array of pixel fluxes (image data).
     * @param centerX       The X star center in the image data.
     * @param centerY       The Y star center in the image data.
     * @param starRadius    The maximum radius to analyze pixels along each axis.
     * @return the FWHM along X and Y, NaN values where it cannot be determined.
     * @see FWHMResult
     */
    public static FWHMResult calculateFWHM_XY(double[][] data, double centerX, double centerY, int starRadius) {

        // Both axes share this background and the peak below, so the two widths are measured
        // against the same half-maximum level.
        double bg = estimateBackground(data, centerX, centerY, starRadius);
        if (Double.isNaN(bg)) {
            return new FWHMResult(Double.NaN, Double.NaN);
        }

        // The peak is the single pixel nearest the centroid after rounding, not the 3x3 maximum
        // used by calculateFWHM.
        double peakFlux = getValueAt(data, centerX, centerY) - bg;
        if (peakFlux <= 0) {
            return new FWHMResult(Double.NaN, Double.NaN);
        }

        double halfMax = peakFlux / 2.0;
        double fwhmX = calculateAxisFWHM(data, centerX, centerY, halfMax, bg, true, starRadius);
        double fwhmY = calculateAxisFWHM(data, centerX, centerY, halfMax, bg, false, starRadius);

        return new FWHMResult(fwhmX, fwhmY);
    }

    /**
     * The width along one axis is the distance between the half-maximum crossings found walking in
     * the negative and the positive direction; it is NaN if either side never drops below halfMax
     * within maxRadius.
     */
    private static double calculateAxisFWHM(double[][] data, double cx, double cy, double halfMax, double bg, boolean isXAxis, int maxRadius) {
        double leftPoint = findHalfPoint(data, cx, cy, halfMax, bg, isXAxis, -1, maxRadius);
        double rightPoint = findHalfPoint(data, cx, cy, halfMax, bg, isXAxis, 1, maxRadius);

        if (Double.isNaN(leftPoint) || Double.isNaN(rightPoint)) return Double.NaN;
        return Math.abs(rightPoint - leftPoint);
    }

    /**
     * Steps outward one pixel at a time from the center along the chosen axis and returns the
     * interpolated coordinate where the background-subtracted value first falls under halfMax.
     * Example: cx 10, direction +1, value 60 at r=1 and 20 at r=2 with halfMax 40 give
     * interpolation (60-40)/40 = 0.5 and the coordinate 10 + 1 + 0.5 = 11.5.
     */
    private static double findHalfPoint(double[][] data, double cx, double cy, double halfMax, double bg, boolean isXAxis, int direction, int maxRadius) {
        double lastFlux = getValueAt(data, cx, cy) - bg;
        for (int r = 1; r <= maxRadius; r++) {
            double currentFlux = getValueAt(data, isXAxis ? cx + (r * direction) : cx, isXAxis ? cy : cy + (r * direction)) - bg;
            if (currentFlux < halfMax) {
                // Linear interpolation between pixel r-1 and r
                double deltaFlux = lastFlux - currentFlux;
                if (deltaFlux == 0) return cx + (r * direction);
                double interpolation = (lastFlux - halfMax) / deltaFlux; // 0 to 1
                // Offsets are added to the unrounded center, while the samples come from rounded
                // positions in getValueAt.
                return (isXAxis ? cx : cy) + (r - 1) * direction + (direction * interpolation);
            }
            lastFlux = currentFlux;
        }
        return Double.NaN;
    }

    // Helper to get pixel value from image data safely
    private static double getValueAt(double[][] data, double x, double y) {
        // Round to the nearest pixel for sampling
        int ix = (int) Math.round(x);
        int iy = (int) Math.round(y);
        // Out-of-image positions read as 0; with a non-negative background that is below any
        // positive halfMax, so a walk that reaches the edge ends its search there.
        if (ix < 0 || ix >= data[0].length || iy < 0 || iy >= data.length) {
            return 0; // Treat out-of-bounds as background
        }
        // Assuming data[row][col], which is data[y][x]
        return data[iy][ix];
    }

}
