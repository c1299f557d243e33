/*
 * Estimates dark current by fitting a straight line to per-frame median levels against exposure
 * time over a series of dark FITS frames. computeDarkCurrent can subtract a bias median from each
 * dark median, reads the exposure time from each header and skips frames without one. It passes
 * the remaining points to a least-squares fit whose slope and intercept are then scaled by gain.
 * main parses a gain, the dark paths and an optional "--bias=" path, then prints the result.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.FitsHeaderInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DarkCurrentCalc {

    // --- Данные класс для результата ---
    public static class DarkCurrentResult {
        public final double slope; // электроны/сек
        public final double intercept; // смещение в электронах
        /**
         * Null when no bias path was given.
         */
        public final Double biasMedian;
        public final List<DarkEntry> entries;
        /**
         * Number of dark frames skipped because their header had no usable exposure time.
         */
        public final int excludedCount;

        public DarkCurrentResult(double slope, double intercept, Double biasMedian,
                                 List<DarkEntry> entries, int excludedCount) {
            this.slope = slope;
            this.intercept = intercept;
            this.biasMedian = biasMedian;
            this.entries = entries;
            this.excludedCount = excludedCount;
        }

        @Override
        public String toString() {
            return "DarkCurrentResult [slope=" + String.format("%.7f e-/pix/sec", slope) +
                    ", intercept=" + intercept +
                    ", biasMedian=" + biasMedian +
                    ", entries=" + entries +
                    ", excludedCount=" + excludedCount + "]";
        }
    }

    // --- Данные по каждой экспозиции ---
    public static class DarkEntry {
        public final double deltaMedian; // медиана минус BIAS, в АЦП (не в электронах!)
        public final double exposure; // сек

        public DarkEntry(double deltaMedian, double exposure) {
            this.deltaMedian = deltaMedian;
            this.exposure = exposure;
        }

        @Override
        public String toString() {
            return "[deltaMedian=" + deltaMedian + ", exposure=" + exposure + "]";
        }
    }

    // ---- Основная функция с возвратом структуры ----
    /**
     * Считает "темновой ток" как slope (электроны/сек) для серии дарков и необязательного bias-файла.
     * @param darkFiles список путей к дарк-файлам
     * @param gain электроны на АЦП (e- / ADU)
     * @param biasPath путь к bias-файлу (может быть null)
     * @return результат с slope, intercept и деталями
     */
    public static DarkCurrentResult computeDarkCurrent(List<String> darkFiles, double gain, String biasPath) throws IOException {
        Double biasMedian = null;
        if (biasPath != null) {
            ImageRawData biasData = FitsImageData.getImageRawData(biasPath);
            biasMedian = median(biasData.data);
        }
        List<Double> exposureTimes = new ArrayList<>();
        List<Double> deltaMedians = new ArrayList<>();
        List<DarkEntry> entries = new ArrayList<>();
        int excluded = 0;
        for (String file : darkFiles) {
            ImageRawData rawData = FitsImageData.getImageRawData(file);
            // The bias median is a single number subtracted from each dark's median. Without a
            // bias, the fitted intercept absorbs the bias level instead.
            double median = median(rawData.data);
            if (biasMedian != null) {
                median -= biasMedian;
            }
            // Each file is read and its median computed before its exposure time is checked, so an
            // excluded frame still costs a full load and sort.
            double exptime = getExposureTime(rawData.fitsHeaderInfo);
            if (Double.isNaN(exptime)) {
                excluded++;
                continue;
            }
            exposureTimes.add(exptime);
            deltaMedians.add(median);
            entries.add(new DarkEntry(median, exptime));
        }
        // Линейная регрессия (y = a*x + b)
        double[] fit = linearFit(exposureTimes, deltaMedians);
        // Переводим наклон в электроны/сек, смещение — в электроны
        double slope = fit[0] * gain; // e- / сек
        double intercept = fit[1] * gain; // e- для t=0
        return new DarkCurrentResult(slope, intercept, biasMedian, entries, excluded);
    }

    // Вспомогательный: чтение времени экспозиции из FITS-заголовка (иногда 'EXPTIME', иногда 'EXPOSURE')
    private static double getExposureTime(FitsHeaderInfo header) {
        try {
            // EXPTIME takes priority over EXPOSURE. A missing key or a value that does not parse
            // as a number yields NaN, which the caller counts as excluded.
            if (header.containsKey("EXPTIME")) {
                return Double.parseDouble(header.getString("EXPTIME", "NaN"));
            } else if (header.containsKey("EXPOSURE")) {
                return Double.parseDouble(header.getString("EXPOSURE", "NaN"));
            } else return Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // вспомогательный метод для медианы
    private static double median(double[] data) {
        // Sorts a copy so the caller's pixel array keeps its order. For example {5,1,3,2} sorts to
        // {1,2,3,5} and gives (2+3)/2 = 2.5. An empty array fails with an index out of bounds.
        double[] copy = Arrays.copyOf(data, data.length);
        Arrays.sort(copy);
        int n = copy.length;
        if (n % 2 == 0) {
            return (copy[n/2 - 1] + copy[n/2]) / 2.0;
        } else {
            return copy[n/2];
        }
    }

    // вспомогательный: линейная регрессия (возвращает {slope, intercept})
    private static double[] linearFit(List<Double> x, List<Double> y) {
        // Ordinary least squares from running sums. A single point, or all points at the same
        // exposure, makes the denominator zero, so the slope comes out NaN or infinite.
        int n = x.size();
        if (n != y.size() || n == 0) return new double[]{Double.NaN, Double.NaN};
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        for (int i = 0; i < n; i++) {
            sumX += x.get(i);
            sumY += y.get(i);
            sumXY += x.get(i) * y.get(i);
            sumXX += x.get(i) * x.get(i);
        }
        double slope = (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
        double intercept = (sumY - slope * sumX) / n;
        return new double[]{slope, intercept};
    }

    // --- ПРИМЕР main с выводом результатов ---
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java DarkCurrentCalc <gain e-/pix> <dark1.fits> [<dark2.fits> ...] [--bias=<bias.fits>]");
            System.exit(1);
        }
        try {
            double gain = Double.parseDouble(args[0]);
            String biasPath = null;
            // args[0] is the gain and is skipped here; every later argument not starting with
            // "--bias=" is treated as a dark path.
            List<String> darkFiles = Arrays.stream(args, 1, args.length)
                .filter(s-> !s.startsWith("--bias="))
                .toList();
            // The loop covers all arguments, so the bias path comes from whichever "--bias="
            // argument appears last.
            for (String arg : args) {
                if (arg.startsWith("--bias=")) {
                    biasPath = arg.substring("--bias=".length());
                }
            }
            DarkCurrentResult result = computeDarkCurrent(darkFiles, gain, biasPath);
            System.out.printf("Estimated dark current: %.7f e-/pix/sec%n", result.slope);
            System.out.println(result);
        } catch (NumberFormatException e) {
            System.err.println("Error parsing gain: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("Error reading FITS files: " + e.getMessage());
        }
    }
}
