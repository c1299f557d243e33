/*
 * Bundles encoded pixels with their decoding offset and scale: value = bzero + bscale * stored.
 */
package cz.cytefen.fits.image.toDataObject;

public record EncodedImageData(Object data, double bzero, double bscale) {}
