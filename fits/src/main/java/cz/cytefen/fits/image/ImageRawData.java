/*
 * Holds an image's samples in one flat double array, along with its dimensions, value range and
 * header info. Layers are stored one after another, each width*height samples long, and getData
 * picks one layer out.
 */
package cz.cytefen.fits.image;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.WidthHeightDepth;

public class ImageRawData {
	public double[] data;
	public WidthHeightDepth widthHeightDepth;
	public ValuesRange valuesRange;
	public FitsHeaderInfo fitsHeaderInfo;
	
    public ImageRawData(double[] data, WidthHeightDepth widthHeightDepth, ValuesRange valuesRange, FitsHeaderInfo fitsHeaderInfo) {
		this.data = data;
		this.widthHeightDepth = widthHeightDepth;
		this.valuesRange = valuesRange;
		this.fitsHeaderInfo = fitsHeaderInfo;
	}

	/**
	 * For a single-layer image, layer 0 returns the backing array itself, so writes to it change
	 * this object. Other layers are copied out: for a 4x3 image, layer 1 starts at offset 12.
	 */
	public double[] getData(int layerIndex) {
        if (widthHeightDepth.depth == 1 && layerIndex == 0) {
        	return data;
        }
        int width = widthHeightDepth.width;
        int height = widthHeightDepth.height;
        double[] dataForLayer = new double[width * height];
        System.arraycopy(data, layerIndex * width * height, dataForLayer, 0, width * height);
        return dataForLayer;
	}
}
