/*
 * Pairs an image converter with its statistics source and a layer index; composite RGB entries use
 * -1.
 */
package org.torretix.sfits.loadedFile.toImageData;

import org.torretix.sfits.loadedFile.toImageStatis.ToStackedImageStatis;
import org.torretix.toImageData.ToImageData;

public record ToStackedImageData(ToImageData toImageData, ToStackedImageStatis toStackedImageStatis, int layer) {
}
