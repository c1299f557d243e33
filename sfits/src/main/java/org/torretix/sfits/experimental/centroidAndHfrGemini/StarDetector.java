/*
 * Finds star candidates by thresholding the whole image and flood-filling connected bright
 * regions. findQualityStars estimates a global level and spread from a sparse pixel sample, sets
 * the threshold at that level plus sigmaThreshold spreads, and scans row by row. Each unvisited
 * pixel above the threshold seeds findBlob, which marks pixels in a visited grid shared across the
 * whole scan, so every pixel joins at most one blob. Blobs with at least minPixels pixels are
 * reduced by calculateRefinedCentroid to a flux-weighted position, total flux and signal-to-noise
 * value, which are passed to a new Star.
 */
package org.torretix.sfits.experimental.centroidAndHfrGemini;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.torretix.sfits.experimental.Star;

/**
 * Will detect stars based on input parameters. Chosen values need to be more coarse/eliminating weaker features.
 * Once detection is finished the values can be used for more detailed analysis.
 */
public class StarDetector {

    /**
     * @param data               The 2-dimensional array of pixel fluxes (image data).
     * @param sigmaThreshold     The sigma threshold above the background level.
     * @param minPixels          The minimum number of connected pixels for a blob to count as a potential star.
     * @return a list of star objects (wrapper containing position as well as flux data)
     */
    public static List<Star> findQualityStars(double[][] data, double sigmaThreshold, int minPixels) {
        int h = data.length;
        int w = data[0].length;

        // Step 1: Calculate Background Stats
        BackgroundStats stats = calculateGlobalStats(data);
        // For example, a level of 100, a spread of 10 and sigmaThreshold 3 require pixels strictly
        // above 130.
        double adaptiveThreshold = stats.mean + (sigmaThreshold * stats.stdDev);

        boolean[][] visited = new boolean[h][w];
        List<Star> detectedStars = new ArrayList<>();

        // Step 2: Blob Detection
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (data[y][x] > adaptiveThreshold && !visited[y][x]) {
                    List<Pixel> blob = findBlob(data, x, y, adaptiveThreshold, visited);

                    // Smaller blobs are dropped, but their pixels stay marked visited and are
                    // never revisited.
                    if (blob.size() >= minPixels) {
                        Star s = calculateRefinedCentroid(blob, stats.mean, stats.stdDev);
                        if (s != null) {
                            detectedStars.add(s);
                        }
                    }
                }
            }
        }
        return detectedStars;
    }

    /**
     * Only pixels brighter than the background contribute, and each weighs its coordinates by its
     * excess, so the position is the flux-weighted mean of x and y.
     */
    private static Star calculateRefinedCentroid(List<Pixel> blob, double background, double stdDev) {
        double totalFlux = 0;
        double weightedX = 0;
        double weightedY = 0;
        double peakFlux = 0;

        for (Pixel p : blob) {
            double val = p.val - background;
            if (val > 0) {
                totalFlux += val;
                weightedX += p.x * val;
                weightedY += p.y * val;
                if (val > peakFlux) peakFlux = val;
            }
        }

        // Null when no blob pixel exceeds the background; the caller skips it.
        if (totalFlux <= 0) return null;

        // SNR is typically the peak signal relative to the background noise
        double snr = peakFlux / stdDev;

        // SNR is the brightest excess divided by the global spread.
        return new Star(weightedX / totalFlux, weightedY / totalFlux, totalFlux, snr);
    }

    private static List<Pixel> findBlob(double[][] data, int startX, int startY, double threshold, boolean[][] visited) {
        List<Pixel> blob = new ArrayList<>();
        Queue<Pixel> queue = new LinkedList<>();

        Pixel start = new Pixel(startX, startY, data[startY][startX]);
        queue.add(start);
        // Breadth-first fill over 4-connected neighbours; pixels are marked visited when queued,
        // not when polled, so none is queued twice.
        visited[startY][startX] = true;

        int h = data.length;
        int w = data[0].length;

        while (!queue.isEmpty()) {
            Pixel p = queue.poll();
            blob.add(p);

            // Check the four direct neighbours (no diagonals)
            int[] dx = {0, 0, 1, -1};
            int[] dy = {1, -1, 0, 0};

            for (int i = 0; i < 4; i++) {
                int nx = p.x + dx[i];
                int ny = p.y + dy[i];

                if (nx >= 0 && nx < w && ny >= 0 && ny < h) {
                    if (!visited[ny][nx] && data[ny][nx] > threshold) {
                        visited[ny][nx] = true;
                        queue.add(new Pixel(nx, ny, data[ny][nx]));
                    }
                }
            }
        }
        return blob;
    }

    private static BackgroundStats calculateGlobalStats(double[][] data) {
        // Sample every 10th pixel in each direction to get an estimate quickly
        double sum = 0;
        double sqSum = 0;
        int count = 0;

        // Samples rows and columns at a step of 10, so a 1000x1000 image contributes 10,000
        // values; the level is their mean, and the spread is the population
        // standard deviation, from the mean of squares minus the squared mean.
        for (int i = 0; i < data.length; i += 10) {
            for (int j = 0; j < data[0].length; j += 10) {
                double val = data[i][j];
                sum += val;
                sqSum += (val * val);
                count++;
            }
        }
        double mean = sum / count;
        double stdDev = Math.sqrt((sqSum / count) - (mean * mean));
        return new BackgroundStats(mean, stdDev);
    }

    private static class BackgroundStats {
        double mean, stdDev;

        BackgroundStats(double m, double s) {
            mean = m;
            stdDev = s;
        }
    }

    private static class Pixel {
        int x, y;
        double val;

        Pixel(int x, int y, double v) {
            this.x = x;
            this.y = y;
            this.val = v;
        }
    }

}
