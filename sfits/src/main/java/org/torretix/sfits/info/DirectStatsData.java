/*
 * Pairs RGBL statistics with a values range in two public fields set by the constructor; callers
 * may reassign either field.
 */
package org.torretix.sfits.info;

import cz.cytefen.fits.image.ValuesRange;

import org.torretix.sfits.loadedFile.stats.RGBLStatsData;

public class DirectStatsData {
    public RGBLStatsData rgblStatsData;
    public ValuesRange valuesRange;
    public DirectStatsData(RGBLStatsData rgblStatsData, ValuesRange valuesRange) {
        this.rgblStatsData = rgblStatsData;
        this.valuesRange = valuesRange;
    }
    
    
}
