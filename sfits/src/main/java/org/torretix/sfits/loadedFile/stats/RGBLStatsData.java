/*
 * Holds up to four StatsData results, R, G, B and L, plus labels for how they were obtained and
 * which view to show first. The three constructors fill RGB only, L only, or both. Anything not
 * given stays null, and its getter returns an empty Optional.
 */
package org.torretix.sfits.loadedFile.stats;

import java.util.Optional;

import org.torretix.image.statsimple.StatsData;

public class RGBLStatsData {
	private StatsData r, g, b, l;
	/**
	 * Null for an L-only result, just as lStatsType is null for an RGB-only one.
	 */
	private RGBStatsType rgbStatsType;
	private LStatsType lStatsType;
	private boolean defaultViewRGB;
	public RGBLStatsData(StatsData r, StatsData g, StatsData b, RGBStatsType rgbStatsType) {
		super();
		this.r = r;
		this.g = g;
		this.b = b;
		this.rgbStatsType = rgbStatsType;
		// An RGB-only result defaults to the RGB view; the L-only constructor leaves this flag
		// false.
		this.defaultViewRGB = true;
	}
	public RGBLStatsData(StatsData l, LStatsType lStatsType) {
		super();
		this.l = l;
		this.lStatsType = lStatsType;
	}
	/**
	 * @param l - greyscale or luminance
	 */
	public RGBLStatsData(StatsData l, LStatsType lStatsType, StatsData r, StatsData g, StatsData b,
			RGBStatsType rgbStatsType, boolean defaultViewRGB) {
		super();
		this.l = l;
		this.lStatsType = lStatsType;
		this.r = r;
		this.g = g;
		this.b = b;
		this.rgbStatsType = rgbStatsType;
		this.defaultViewRGB = defaultViewRGB;
	}
	public Optional<StatsData> getR() {
		return r != null ? Optional.of(r) : Optional.empty();
	}
	public Optional<StatsData> getG() {
		return g != null ? Optional.of(g) : Optional.empty();
	}
	public Optional<StatsData> getB() {
		return b != null ? Optional.of(b) : Optional.empty();
	}
	public Optional<StatsData> getL() {
		return l != null ? Optional.of(l) : Optional.empty();
	}
	public RGBStatsType getRgbStatsType() {
		return rgbStatsType;
	}
	public LStatsType getlStatsType() {
		return lStatsType;
	}
	public boolean isDefaultViewRGB() {
		return defaultViewRGB;
	}
	
	
}
