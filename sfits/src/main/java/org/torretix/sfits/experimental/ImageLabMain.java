/*
 * Launcher that loads one FITS image and converts its samples to a 2D double array. It renders a
 * log-stretched greyscale view of the image. It then detects stars, keeps those with snr above 10,
 * and fills in each one's hfr and fwhmOverall. Finally it shows everything in a blocking ImageLab
 * window.
 */
package org.torretix.sfits.experimental;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.torretix.fitsSwt.ImageRawSWT;
import org.torretix.sfits.experimental.centroidAndHfrGemini.AstroMetricsCalc;
import org.torretix.sfits.experimental.centroidAndHfrGemini.StarDetector;
import org.torretix.stretch.LogStretch;
import org.torretix.stretch.Stretch;

public class ImageLabMain {

    public static void main(String[] args) throws IOException {
        Display display = new Display();
        try {
            ImageRawData imageRawData = FitsImageData.getImageRawData("/home/user/test2/vdb_00001.fit");
            double[][] data = ArrayImageUtil.to2D(imageRawData.data, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, 1, imageRawData.fitsHeaderInfo.isArrayFlip());
            Stretch stretch = new LogStretch();
            // The stretch must be initialised with the data and its value range before it is used
            // as the pixel transfer function.
            stretch.init(imageRawData.data, imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
            ImageData imageData = ImageRawSWT.layerToGreyscaleData(imageRawData, imageRawData.fitsHeaderInfo.isArrayFlip(), 1, stretch);
            ImageLab lab = new ImageLab(imageData);
            List<Star> stars = StarDetector.findQualityStars(data, 15, 5);
            stars = stars.stream().filter(s -> s.snr > 10).toList();
            // The metrics are computed on the same 2D array used for detection, so the star
            // coordinates index it directly. This mutates the Star objects, not the unmodifiable
            // filtered list.
            stars.forEach(s -> {s.hfr = AstroMetricsCalc.calculateHFR(data, s.x, s.y, 20); s.fwhmOverall = AstroMetricsCalc.calculateFWHM(data, s.x, s.y, 20);});
            lab.setStars(stars);
            // Blocking open keeps main inside the try until the window closes, and only then is
            // the Display disposed.
            lab.setBlockOnOpen(true);
            lab.open();
        }
        finally {
            if (!display.isDisposed()) {
                display.dispose();
            }
        }
    }
}
