/*
 * Supplies statistics input for the composite RGB view. All three layers stay raw with a channel
 * count of 3, passed either as the whole array or as three equal crops joined back together.
 */
package org.torretix.sfits.loadedFile.toImageStatis;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.loadedFile.stats.StatsDataType;
import org.torretix.sfits.util.FHeaderUtil;

public class CompositeRGBToRGBStatis implements ToStackedImageStatis {
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData) {
        // The whole data array is passed unchanged, so it must hold three planes to match the
        // channel count of 3.
        return new DataForStats(imageRawData.data, 3, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height,
                StatsDataType.RAW_GREYSCALE, imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
    }

    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData, boolean flip, RectangleDto selectedGuiArea) {
        Roi roi = selectedGuiArea.toRoi();
        // Each layer is cropped with the same Roi, so the three crops align pixel for pixel and
        // have equal length before concatThree joins them in layer order.
        double[] areaData0 = ArrayImageUtil.getAreaData(imageRawData.getData(0), imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height,
                roi.leftX, roi.topY, roi.width, roi.height, flip);
        double[] areaData1 = ArrayImageUtil.getAreaData(imageRawData.getData(1), imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height,
                roi.leftX, roi.topY, roi.width, roi.height, flip);
        double[] areaData2 = ArrayImageUtil.getAreaData(imageRawData.getData(2), imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height,
                roi.leftX, roi.topY, roi.width, roi.height, flip);
        // Unlike the single-plane sources, width and height here come from the Roi, not from the
        // rectangle corners.
        DataForStats dataForStats = new DataForStats(ArrayImageUtil.concatThree(areaData0, areaData1, areaData2), 3,
                roi.width, roi.height,
                StatsDataType.RAW_GREYSCALE, imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
        dataForStats.setXParity(selectedGuiArea.x1 % 2);
        dataForStats.setYParity(selectedGuiArea.y1 % 2);
        return dataForStats;
    }

}
