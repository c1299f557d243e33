/*
 * Supplies statistics input for the debayered RGB view without debayering anything. It hands over
 * the raw single CFA plane, tagged as raw greyscale, together with the header's Bayer pattern and
 * a flag marking the data as meant for debayered RGB.
 */
package org.torretix.sfits.loadedFile.toImageStatis;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.loadedFile.stats.StatsDataType;
import org.torretix.sfits.util.FHeaderUtil;

public class CfaDebayerToRGBStatis implements ToStackedImageStatis {
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData) {
        DataForStats dataForStats = new DataForStats(imageRawData.getData(0), 1, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, StatsDataType.RAW_GREYSCALE, imageRawData.valuesRange,
                FHeaderUtil.getMaxAdu(imageRawData));
        dataForStats.setBayerMask(FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        dataForStats.setCfaDebayerToRGBData(true);
        return dataForStats;
    }
    
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData, boolean flip, RectangleDto selectedGuiArea) {
        Roi roi = selectedGuiArea.toRoi();
        // Plane 0 is cropped as it is stored, and the rectangle's corner differences give the
        // width and height passed on.
        double[] data = imageRawData.getData(0);
        double[] areaData = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, roi.leftX, roi.topY, roi.width, roi.height, flip);
        DataForStats dataForStats = new DataForStats(areaData, 1,
                selectedGuiArea.x2 - selectedGuiArea.x1, selectedGuiArea.y2 - selectedGuiArea.y1,
                StatsDataType.RAW_GREYSCALE, imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
        // Parity goes along with the Bayer mask for a crop, because a selection starting at an odd
        // x1 or y1 shifts which colour each cropped pixel carries. The whole-image method leaves
        // parity unset.
        dataForStats.setXParity(selectedGuiArea.x1 % 2);
        dataForStats.setYParity(selectedGuiArea.y1 % 2);
        dataForStats.setBayerMask(FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        dataForStats.setCfaDebayerToRGBData(true);
        return dataForStats;
    }
}
