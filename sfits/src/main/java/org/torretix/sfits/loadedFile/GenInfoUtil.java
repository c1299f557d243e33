/*
 * Builds the InfoData shown for a loaded file, combining the header, dimensions, layer distinction
 * and RGBL statistics with the raw value range.
 */
package org.torretix.sfits.loadedFile;

import cz.cytefen.fits.image.ImageRawData;

import org.torretix.sfits.info.DirectStatsData;
import org.torretix.sfits.info.FitsData;
import org.torretix.sfits.info.InfoData;
import org.torretix.sfits.loadedFile.selection.RectangleDto;

public class GenInfoUtil {

	/**
	 * Uses the file's cached whole-image statistics and passes no selection.
	 */
	static InfoData getCurrentInfoData(LoadedFile loadedFile) {
		ImageRawData imageRawData = loadedFile.getImageRawData();
		LoadedFile.Stats currentStats = loadedFile.getCurrentStats();
		DirectStatsData directStatsData = new DirectStatsData(currentStats.rgblStatsData(), imageRawData.valuesRange);
		return new InfoData(new FitsData(imageRawData.fitsHeaderInfo, imageRawData.widthHeightDepth, loadedFile.getCurrentRenderOption().toImageData().getLayerDistinguish()), directStatsData, null);
	}
	
	/**
	 * Statistics for the selected area are recomputed on every call, and the area is stored in the
	 * result.
	 */
	static InfoData getCurrentInfoData(LoadedFile loadedFile, RectangleDto selectedGuiArea) {
		LoadedFile.Stats currentStats = loadedFile.getCurrentStats(selectedGuiArea);
		ImageRawData imageRawData = loadedFile.getImageRawData();
		DirectStatsData directStatsData = new DirectStatsData(currentStats.rgblStatsData(), imageRawData.valuesRange);
		return new InfoData(new FitsData(imageRawData.fitsHeaderInfo, imageRawData.widthHeightDepth, loadedFile.getCurrentRenderOption().toImageData().getLayerDistinguish()), directStatsData, selectedGuiArea);
	}
	
}
