/*
 * Carries one image's pixel values and the settings RGBLStatsCalc uses to choose and compute
 * statistics. The constructor sets data, shape, type, range and maxAdu. The Bayer mask, parities
 * and flags start as null, zero or false, and must be set through setters before the calculation
 * if a CFA split is wanted.
 */
package org.torretix.sfits.loadedFile.stats;

import cz.cytefen.fits.image.ValuesRange;

public class DataForStats {
	/**
	 * Pixel values of all layers in one array; with three layers, RGBLStatsCalc extracts layers 0,
	 * 1 and 2 from it.
	 */
	private double[] data;
	/**
	 * RGBLStatsCalc accepts only 1 or 3 and throws IllegalStateException for any other count.
	 */
	private int layersCount;
	private int width, height;
	private StatsDataType statsDataType;
	/**
	 * Becomes defaultViewRGB of the result when a CFA split is performed.
	 */
	private boolean cfaDebayerToRGBData;
	private ValuesRange valuesRange;
	/**
	 * On a single-layer image, a non-null value of exactly RGGB, BGGR, GRBG or GBRG triggers a
	 * per-channel split; any other string yields CFA luminance stats only.
	 */
	private String bayerMask;
	/**
	 * Passed with yParity to the BayerSplit method chosen by the mask.
	 */
	private int xParity;
	private int yParity;
	private boolean greyscaleView;
	private Integer maxAdu;
	public DataForStats(double[] data, int layersCount, int width, int height,
			StatsDataType statsDataType, ValuesRange valuesRange, Integer maxAdu) {
		this.data = data;
		this.layersCount = layersCount;
		this.width = width;
		this.height = height;
		this.statsDataType = statsDataType;
		this.valuesRange = valuesRange;
		this.maxAdu = maxAdu;
	}
	public double[] getData() {
		return data;
	}
	public void setData(double[] data) {
		this.data = data;
	}
	public int getLayersCount() {
		return layersCount;
	}
	public void setLayersCount(int layersCount) {
		this.layersCount = layersCount;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public StatsDataType getStatsDataType() {
		return statsDataType;
	}
	public void setStatsDataType(StatsDataType statsDataType) {
		this.statsDataType = statsDataType;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public ValuesRange getValuesRange() {
		return valuesRange;
	}
	public void setValuesRange(ValuesRange valuesRange) {
		this.valuesRange = valuesRange;
	}
	public int getXParity() {
		return xParity;
	}
	public void setXParity(int xParity) {
		this.xParity = xParity;
	}
	public int getYParity() {
		return yParity;
	}
	public void setYParity(int yParity) {
		this.yParity = yParity;
	}
	public String getBayerMask() {
		return bayerMask;
	}
	public void setBayerMask(String bayerMask) {
		this.bayerMask = bayerMask;
	}
	public boolean isGreyscaleView() {
		return greyscaleView;
	}
	public void setGreyscaleView(boolean greyscaleView) {
		this.greyscaleView = greyscaleView;
	}
	public Integer getMaxAdu() {
		return maxAdu;
	}
	public boolean isCfaDebayerToRGBData() {
		return cfaDebayerToRGBData;
	}
	public void setCfaDebayerToRGBData(boolean cfaDebayerToRGBData) {
		this.cfaDebayerToRGBData = cfaDebayerToRGBData;
	}
}
