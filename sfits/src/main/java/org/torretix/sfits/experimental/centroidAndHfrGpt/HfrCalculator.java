/*
 * Measures a star's half-flux radius around its stored position. Positive background-subtracted
 * pixels within radiusLimit are collected with their distances, sorted by distance and summed
 * until half the total flux is reached. The result goes into the star's hfr field, and nothing is
 * returned.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.torretix.sfits.experimental.Star;

public class HfrCalculator {

    /**
     * Berechnet HFR innerhalb eines festen Radius um (cx,cy)
     *
     * @param img         Bilddaten (img[y][x])
     * @param star        Stern mit bereits gesetztem x,y
     * @param background  Hintergrundwert
     * @param radiusLimit maximaler Radius (in Pixel)
     */
    public static void compute(
            double[][] img,
            Star star,
            double background,
            int radiusLimit
    ) {
        final double cx = star.x;
        final double cy = star.y;
        final List<Sample> samples = new ArrayList<>();

        int h = img.length;
        int w = img[0].length;

        // nur lokale Fenster-Bounding-Box für Performance
        int minX = Math.max(0, (int) Math.floor(cx - radiusLimit));
        // The box is clipped to the image, so a star near an edge only uses the pixels inside the
        // image.
        int maxX = Math.min(w - 1, (int) Math.ceil(cx + radiusLimit));
        int minY = Math.max(0, (int) Math.floor(cy - radiusLimit));
        int maxY = Math.min(h - 1, (int) Math.ceil(cy + radiusLimit));

        double totalFlux = 0.0;

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                double dx = x - cx;
                double dy = y - cy;
                double r = Math.sqrt(dx * dx + dy * dy);
                if (r > radiusLimit)
                    continue;
                double v = img[y][x] - background;
                // Pixels at or below background are dropped and count toward neither the total nor
                // the running sum.
                if (v <= 0)
                    continue;
                totalFlux += v;
                samples.add(new Sample(r, v));
            }
        }

        // Only positive values are summed, so this is zero exactly when no pixel passed both
        // filters.
        if (totalFlux <= 0)
            return; // HFR nicht definierbar, hfr bleibt unverändert

        // Samples sortieren nach r
        samples.sort(Comparator.comparingDouble(s -> s.radius));

        double half = totalFlux * 0.5;
        double acc = 0.0;

        for (Sample s : samples) {
            acc += s.flux;
            // For example, samples at r 0, 1 and 1.4 with flux 6, 3 and 3 give a total of 12 and a
            // half of 6, so hfr is 0. The result is always one sample's radius and is never
            // interpolated.
            if (acc >= half) {
                star.hfr = s.radius;
                return;
            }
        }
    }

    // interne Hilfsklasse für Radius + Flux
    private static final class Sample {
        double radius;
        double flux;

        Sample(double r, double f) {
            radius = r;
            flux = f;
        }
    }
}
