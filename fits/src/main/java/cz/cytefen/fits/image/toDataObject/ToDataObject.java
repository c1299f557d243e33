/*
 * Converts image samples into a typed pixel array plus its offset and scale.
 */
package cz.cytefen.fits.image.toDataObject;

import cz.cytefen.fits.image.ImageRawData;

public interface ToDataObject {

	EncodedImageData getDataObject(ImageRawData imageRawData);

}
