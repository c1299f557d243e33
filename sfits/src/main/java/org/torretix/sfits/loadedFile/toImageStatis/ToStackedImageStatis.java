/*
 * Declares how each rendering option yields statistics input, either for the whole image or for a
 * selected rectangle with a flip flag.
 */
package org.torretix.sfits.loadedFile.toImageStatis;

import cz.cytefen.fits.image.ImageRawData;

import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.stats.DataForStats;

public interface ToStackedImageStatis {
    DataForStats getDataForStats(ImageRawData imageRawData);

    DataForStats getDataForStats(ImageRawData imageRawData, boolean flip, RectangleDto selectedGuiArea);
}
