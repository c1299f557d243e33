/*
 * Bundles FITS data, direct statistics and the rectangle area they describe.
 */
package org.torretix.sfits.info;

import org.torretix.sfits.loadedFile.selection.RectangleDto;

public record InfoData(FitsData fitsData, DirectStatsData directStatsData, RectangleDto inArea) {

}
