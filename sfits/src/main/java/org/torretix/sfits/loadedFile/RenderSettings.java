/*
 * Immutable combination of render option, stretch type and flip; LoadedFile builds its
 * rendered-image cache key from all three.
 */
package org.torretix.sfits.loadedFile;

import org.torretix.sfits.loadedFile.stretch.StretchType;
import org.torretix.sfits.loadedFile.toImageData.ToStackedImageData;

public record RenderSettings(ToStackedImageData renderOption, StretchType stretchType, boolean flip) {
	
}
