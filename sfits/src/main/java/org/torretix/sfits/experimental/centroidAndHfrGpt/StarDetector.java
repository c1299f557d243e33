/*
 * Finds stars by scanning interior pixels for candidates above a high threshold. Each candidate is
 * grown into a region under a lower threshold, regions are filtered by pixel count, and each kept
 * region becomes a centroid. Both thresholds come from the stats field, which must be non-null
 * before detect runs.
 */
package org.torretix.sfits.experimental.centroidAndHfrGpt;

import java.util.ArrayList;
import java.util.List;

import org.torretix.sfits.experimental.Star;

public class StarDetector {

	private final double highK;
	private final double growK;
	private final int    minArea;
	private final int    maxArea;
	private       Stats  stats;

	public static final class Stats {
		public double background;
		public final double  sigma;
		public Stats (double background, double sigma) {
			this.background = background;
			this.sigma      = sigma;
		}
		@Override
		public String toString () {
			return "Stats [background=" + background + ", sigma=" + sigma + "]";
		}
	}

	
	public StarDetector(
			double highK,
			double growK,
			int    minArea,
			int    maxArea,
			Stats stats) {
		this.highK   = highK;
		this.growK   = growK;
		this.minArea = minArea;
		this.maxArea = maxArea;
		this.stats   = stats;
	}

	/**
	 * Hauptuntersuchungsmethode.
	 */
	public List<Star> detect(double[][] img) {
		int h = img.length;
		int w = img[0].length;

		// For example, background 100 and sigma 5 with highK 5 and growK 2 give a highT of 125 and
		// a growT of 110.
		double highT = stats.background + highK * stats.sigma;	
		double growT = stats.background + growK * stats.sigma;

		// Pixels flagged in visited, which is handed to the grower, are skipped as candidates.
		boolean[][] visited = new boolean[h][w];

		List<Star> result = new ArrayList<>();

		// Randpixel auslassen, immer mindestens ein Pixel Abstand zum Bildrand
		for (int y = 1; y < h - 1; y++)	{
			for (int x = 1; x < w - 1; x++)	{
				if (visited[y][x])
					continue;

				if (!LocalMaxDetector.isCandidate(img, x, y, highT))
					continue;

				List<int[]> region = RegionGrower.grow(img, x, y, growT, visited);

				// Stern begrenzter Größe?
				if (region.size() < minArea || region.size() > maxArea)
					continue;

				// Regions whose weighted sum is not positive yield null and are dropped.
				Star star = CentroidCalculator.compute(region, img,stats.background);

				if(star!=null) {
					result.add(star);
				}
			}
		}

		return result;
	}
	
}
