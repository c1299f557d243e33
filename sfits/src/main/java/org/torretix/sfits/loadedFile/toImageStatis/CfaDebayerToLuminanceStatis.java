/*
 * Supplies statistics input for the debayered luminance view. The raw CFA plane is debayered to
 * one luminance value per pixel using the header's Bayer pattern, and the result is then used
 * whole or cropped to a selected rectangle. The luminance array is rebuilt on every call, with
 * nothing kept between calls.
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
import org.torretix.sfits.util.RawImageOperations;

public class CfaDebayerToLuminanceStatis implements ToStackedImageStatis {
    private double[] getLuminanceData(ImageRawData imageRawData) {
        return RawImageOperations.cfaDebayerToLuminanceData(imageRawData.data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height,
                                FitUtil.getBayer(imageRawData.fitsHeaderInfo));
    }
    
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData) {
        return new DataForStats(getLuminanceData(imageRawData), 1, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, StatsDataType.LUMINANCE, imageRawData.valuesRange,
                FHeaderUtil.getMaxAdu(imageRawData));
    }

    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData, boolean flip, RectangleDto selectedGuiArea) {
        Roi roi = selectedGuiArea.toRoi();
        double[] data = getLuminanceData(imageRawData);
        // The whole frame is debayered before cropping, so the cost does not shrink with the
        // selection.
        double[] areaData = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, roi.leftX, roi.topY, roi.width, roi.height, flip);
        // Width and height come from the rectangle corners, so x1=10 and x2=30 give a width of 20,
        // rather than from the Roi used for cropping.
        DataForStats dataForStats = new DataForStats(areaData, 1,
                selectedGuiArea.x2 - selectedGuiArea.x1, selectedGuiArea.y2 - selectedGuiArea.y1,
                StatsDataType.LUMINANCE, imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
        // Parity records whether the selection starts on an odd column and an odd row, so x1=5 and
        // y1=8 give 1 and 0.
        dataForStats.setXParity(selectedGuiArea.x1 % 2);
        dataForStats.setYParity(selectedGuiArea.y1 % 2);
        return dataForStats;
    }

}
