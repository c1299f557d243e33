/*
 * One way of turning a loaded image into displayable SWT ImageData (a single layer, a debayered
 * CFA frame, an RGB composite, a luminance plane), with the label the View Type combo shows for it.
 */
package org.torretix.toImageData;

import cz.cytefen.fits.image.ImageRawData;

import org.eclipse.swt.graphics.ImageData;
import org.torretix.stretch.Stretch;

public interface ToImageData {

    /**
     * stretch may be null, and then the image's value range maps linearly to black..white.
     */
    ImageData convert(ImageRawData imageRawData, boolean flip, Stretch stretch);

    String getLayerDistinguish();
}
