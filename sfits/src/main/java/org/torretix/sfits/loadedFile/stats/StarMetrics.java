/*
 * Result of StarMetricsCalc: the star count and the median HFR, FWHM and roundness, all boxed so
 * that null means not computed. StarMetricsCalc always sets the count but leaves the three medians
 * null when no star passes its filters.
 */
package org.torretix.sfits.loadedFile.stats;

public class StarMetrics {
	private Integer starCount;
	private Double medianHfr;
	private Double medianFwhm;
	/**
	 * Median of the per-star minor/major FWHM ratio.
	 */
	private Double medianRoundness;
	/**
	 * @return null if star metrics were not computed
	 */
	public Integer getStarCount() {
		return starCount;
	}
	public void setStarCount(Integer starCount) {
		this.starCount = starCount;
	}
	public Double getMedianHfr() {
		return medianHfr;
	}
	public void setMedianHfr(Double medianHfr) {
		this.medianHfr = medianHfr;
	}
	public Double getMedianFwhm() {
		return medianFwhm;
	}
	public void setMedianFwhm(Double medianFwhm) {
		this.medianFwhm = medianFwhm;
	}
	public Double getMedianRoundness() {
		return medianRoundness;
	}
	public void setMedianRoundness(Double medianRoundness) {
		this.medianRoundness = medianRoundness;
	}
	
	@Override
	public String toString() {
		return "StarMetrics [starCount=" + starCount + ", medianHfr=" + medianHfr + ", medianFwhm=" + medianFwhm
				+ ", medianRoundness=" + medianRoundness + "]";
	}
}
