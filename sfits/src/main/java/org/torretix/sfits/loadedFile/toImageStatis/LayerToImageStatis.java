/*
 * Supplies statistics input for viewing one plane of the image as greyscale. The plane chosen by
 * layerIndex is passed whole or cropped, with no statistics type, plus the header's Bayer pattern
 * and a greyscale-view flag. The no-argument constructor leaves the index at 0, the first plane,
 * which is how RenderOptionsGen builds its FITS mono entry.
 */
package org.torretix.sfits.loadedFile.toImageStatis;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.util.FHeaderUtil;

public class LayerToImageStatis implements ToStackedImageStatis {
    /**
     * The index can change through setLayerIndex, and a change takes effect on the next
     * getDataForStats call.
     */
    private int layerIndex;
    
    public LayerToImageStatis(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public LayerToImageStatis() {
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }
    
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData) {
        // The type argument is null, unlike the other statistics sources. The Bayer mask is
        // attached even to a plain layer, so a raw CFA frame viewed as mono still carries its
        // pattern.
        DataForStats dataForStats = new DataForStats(imageRawData.getData(layerIndex), 1, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, null, imageRawData.valuesRange,
                FHeaderUtil.getMaxAdu(imageRawData));
        dataForStats.setBayerMask(FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        dataForStats.setGreyscaleView(true);
        return dataForStats;
    }
    
    @Override
    public DataForStats getDataForStats(ImageRawData imageRawData, boolean flip, RectangleDto selectedGuiArea) {
        double[] data = imageRawData.getData(layerIndex);
        Roi roi = selectedGuiArea.toRoi();
        double[] areaData = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width,
                imageRawData.widthHeightDepth.height, roi.leftX, roi.topY, roi.width, roi.height, flip);
        DataForStats dataForStats = new DataForStats(areaData, 1,
                selectedGuiArea.x2 - selectedGuiArea.x1, selectedGuiArea.y2 - selectedGuiArea.y1, null,
                imageRawData.valuesRange, FHeaderUtil.getMaxAdu(imageRawData));
        // Parity and size follow the selection rectangle, so x1=7 and y1=4 give parities 1 and 0.
        dataForStats.setXParity(selectedGuiArea.x1 % 2);
        dataForStats.setYParity(selectedGuiArea.y1 % 2);
        dataForStats.setBayerMask(FitUtil.getBayer(imageRawData.fitsHeaderInfo));
        dataForStats.setGreyscaleView(true);
        return dataForStats;
    }
    
}
