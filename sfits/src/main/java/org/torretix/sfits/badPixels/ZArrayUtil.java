/*
 * Computes a z-array the size of the loaded image by splitting the image height into contiguous
 * slices. Each slice runs BadPixelCalc.calcZArray in a fixed thread pool, and every task writes
 * into the one shared result array. The caller blocks until the pool finishes, then receives that
 * array.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.fits.image.ImageRawData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.torretix.sfits.loadedFile.LoadedFile;

public class ZArrayUtil {

    public static double [][] calcZArray(LoadedFile loadedFile) {
        ImageRawData imageRawData = loadedFile.getImageRawData();
        double [][] localZArray = BadPixelCalc.createEmptyZArray(imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height);
        double [][] image = loadedFile.getCurrentImageAsVisual();

        int cores = Runtime.getRuntime().availableProcessors();
        int threads = Math.max(1, cores - 1);
        int total = imageRawData.widthHeightDepth.height;
        // Ceiling division makes the slices cover the whole height. For example, height 100 with 3
        // threads gives chunkSize 34 and ranges 0–34, 34–68 and 68–100.
        int chunkSize = (int) Math.ceil((double) total / threads);

        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>();

        for (int t = 0; t < threads; t++) {
            int start = t * chunkSize;
            // The last slice always ends at total, so it takes any remainder.
            int end = (t == threads - 1) ? total : start + chunkSize;

            Runnable task = () -> BadPixelCalc.calcZArray(image, localZArray, 3, start, end);
            futures.add(executor.submit(task));
        }

        // After shutdown the pool takes no new tasks but still runs the ones already submitted,
        // and awaitTermination waits for them, ten seconds at a time, until all are done.
        executor.shutdown();
        try {
            while (!executor.awaitTermination(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            for (Future<?> future : futures) {
                future.cancel(true);
            }
            throw new IllegalStateException("Interrupted");
        }
        return localZArray;
    }

}
