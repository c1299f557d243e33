/*
 * Loads an image file into ImageRawData, sending files FitsFilesUtil accepts to the FITS reader
 * and all others to the common reader.
 */
package cz.cytefen.fits.image;

import cz.cytefen.fits.util.FitsFilesUtil;

import java.io.File;
import java.io.IOException;

public class ImageRawDataIO {
    public static ImageRawData getImageRawData(String filePath) throws IOException {
        if (FitsFilesUtil.isSupportedFile(new File(filePath))) {
            return FitsImageData.getImageRawData(filePath);
        }
        return CommonImageData.getImageRawData(filePath);
    }
}
