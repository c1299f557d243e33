/*
 * Supplies statistics input for the luminance view of a three-layer RGB image. The layers are
 * merged into one weighted luminance plane, which is then used whole or cropped to a selection.
 * The result is tagged LUMINANCE and carries the source's value range and maximum ADU.
 */
package org.torretix.sfits.loadedFile.toImageStatis;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import org.torretix.fitsSwt.FitsImageConverter;
import org.torretix.fitsSwt.LuminanceWeights;
import org.torretix.sfits.Constants;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.loadedFile.stats.StatsDataType;
import org.torretix.sfits.util.FHeaderUtil;

public class CompositeRGBToLuminanceStatis implements ToStackedImageStatis {
    private double[] getLuminanceData(ImageRawData imageRawData) {
        LuminanceWeights luminanceWeights = Constants.LUMINANCE_WEIGHTS;
        // The value range bounds go into the conversion along with the per-channel weights. The
        // weights come from the same constant that RenderOptionsGen gives the matching
        // CompositeRGBToLuminanceData, so the statistics and the display use one weighting.
        return FitsImageConverter.toLuminanceArray(imageRawData.data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height,
                imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo(),
                luminanceWeights.getRWeight(), luminanceWeights.getGWeight(), luminanceWeights.getBWeight());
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
        // The full-size luminance plane is built before cropping, so each selection costs a
        // whole-frame conversion.
        double[] data = getLuminanceData(imageRawData);
        double[] areaData = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, roi.leftX, roi.topY, roi.width, roi.height, flip);
        // The output is a single merged plane, hence a channel count of 1, sized from the
        // rectangle corners, so x2-x1 and y2-y1 give its width and height.
        DataForStats dataForStats = new DataForStats(areaData, 1,
                selectedGuiArea.x2 - selectedGuiArea.x1, selectedGuiArea.y2 - selectedGuiArea.y1,
                StatsDataType.LUMINANCE, imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
        dataForStats.setXParity(selectedGuiArea.x1 % 2);
        dataForStats.setYParity(selectedGuiArea.y1 % 2);
        return dataForStats;
    }

}
