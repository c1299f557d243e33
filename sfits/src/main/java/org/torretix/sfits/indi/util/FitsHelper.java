/*
 * Reads the header values of the image HDU in a FITS file and wraps them in a FitsHeaderInfo. Any
 * failure is reported as an IOException.
 */
package org.torretix.sfits.indi.util;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsUtil;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.Fits;
import nom.tam.fits.ImageHDU;

public class FitsHelper {

	public static FitsHeaderInfo getFitsHeaderInfo(String filePath) throws IOException {
		// try-with-resources closes the Fits stream on both success and failure.
		try (Fits fits = new Fits(new File(filePath))) {
			ImageHDU imageHDU = FitsUtil.imageHDU(fits);
			return new FitsHeaderInfo(FitsUtil.getHeaderValues(imageHDU));
		} catch (Exception e) {
			// Any exception is turned into an IOException, and the message is chosen by checking
			// whether the path is an existing regular file.
			if (!new File(filePath).isFile()) {
				throw new IOException("File " + filePath + " doesn't exist");
			} else {
				throw new IOException("Reading " + filePath + " failed", e);
			}
		}
	}
}
