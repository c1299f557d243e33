/*
 * Fits a straight line to the level of each dark frame against its exposure time. The slope gives
 * dark current in e-/pix/sec, reported with standard errors for slope and intercept.
 * computeDarkCurrent measures an optional bias level and each dark's level either as a median or,
 * with sigmaClip, as the mean of ImageArit.sigmaClip output. It then subtracts the bias level,
 * reads the exposure from the header and drops frames without one. linearFit supplies the
 * coefficients in ADU, calcErrors derives their uncertainties from the residuals, and both are
 * scaled by gain.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.FitsHeaderInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DarkCurrentCalculator {

    // Класс для результата
    public static class DarkCurrentResult {
        public final double slope;        // Наклон (в e-/pix/sec)
        public final double intercept;    // Свободный член (в e-/pix)
        public final double slopeError;   // Ошибка наклона
        public final double interceptError;  // Ошибка смещения
        /**
         * With sigmaClip this holds a clipped mean rather than a median.
         */
        public final Double biasMedian;   // Уровень bias кадра (если передан)
        public final List<DarkEntry> entries;  // Данные по dark кадрам
        public final int excludedCount;   // Количество исключённых кадров (без времени экспозиции)

        public DarkCurrentResult(double slope, double intercept, double slopeError, double interceptError,
                               Double biasMedian, List<DarkEntry> entries, int excludedCount) {
            this.slope = slope;
            this.intercept = intercept;
            this.slopeError = slopeError;
            this.interceptError = interceptError;
            this.biasMedian = biasMedian;
            this.entries = entries;
            this.excludedCount = excludedCount;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // String.format uses the default locale here, so the decimal separator follows the JVM
            // settings.
            sb.append(String.format("Slope (dark current): %.7f e-/pix/sec ± %.7f%n", slope, slopeError));
            sb.append(String.format("Intercept: %.7f e-/pix ± %.7f%n", intercept, interceptError));
            sb.append(String.format("Bias ADU: %s%n", biasMedian != null ? biasMedian : "not provided"));
            sb.append(String.format("Excluded files: %d%n", excludedCount));
            sb.append("Delta (ADU) vs Exposure (s) for used darks:\n");
            for (DarkEntry e : entries) {
                sb.append(String.format("  %.3f ADU  -> %.3f s%n", e.deltaMedian, e.exposure));
            }
            return sb.toString();
        }
    }

    // Класс для данных одного кадра
    public static class DarkEntry {
        public final double deltaMedian;  // ΔМедиана (после вычитания bias)
        public final double exposure;     // Время экспозиции (сек)

        public DarkEntry(double deltaMedian, double exposure) {
            this.deltaMedian = deltaMedian;
            this.exposure = exposure;
        }
    }

    /**
     * Основной метод для вычисления dark current.
     *
     * @param darkFiles список путей к dark кадрам
     * @param gain коэффициент усиления (e-/ADU)
     * @param biasPath путь к bias кадру (может быть null)
     * @param sigmaClip использовать среднее после sigma-clipping вместо медианы
     * @return результат с коэффициентами аппроксимации
     */
    public static DarkCurrentResult computeDarkCurrent(
        List<String> darkFiles,
        double gain,
        String biasPath,
        boolean sigmaClip
    ) throws IOException {

        // Загрузка bias и вычисление его уровня
        Double biasMedian = null;
        if (biasPath != null) {
            ImageRawData biasData = FitsImageData.getImageRawData(biasPath);
            double[] biasImage = biasData.data;
            // The bias and the darks are measured the same way in both branches, so the subtracted
            // level is comparable with each dark's level.
            if (sigmaClip) {
                biasImage = ImageArit.sigmaClip(biasImage, 3.0, 4);
                biasMedian = ImageArit.mean(biasImage);
            } else {
                biasMedian = median(biasImage);
            }
        }

        List<Double> exposureTimes = new ArrayList<>();
        List<Double> deltaMedians = new ArrayList<>();
        List<DarkEntry> entries = new ArrayList<>();
        int excluded = 0;

        // Обработка каждого dark кадра
        for (String file : darkFiles) {
            ImageRawData rawData = FitsImageData.getImageRawData(file);
            double[] image = rawData.data;

            // The clipped mean when sigmaClip is true, otherwise the median.
            double level;
            if (sigmaClip) {
                image = ImageArit.sigmaClip(image, 3.0, 4);
                level = ImageArit.mean(image);
            } else {
                // Вычисление медианы
                level = median(image);
            }

            if (biasMedian != null) {
                level -= biasMedian;
            }

            // Получение времени экспозиции
            double exptime = getExposureTime(rawData.fitsHeaderInfo);
            if (Double.isNaN(exptime)) {
                excluded++;
                continue;
            }

            exposureTimes.add(exptime);
            deltaMedians.add(level);
            entries.add(new DarkEntry(level, exptime));

            // Checked only after an accepted frame, so an interrupt is noticed at the next frame
            // that has an exposure time. isInterrupted leaves the flag set for the caller, and
            // throwing lets a caller on a worker thread stop a long series.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Interrupted");
            }
        }

        // Returns early so calcErrors never runs with n = 0. In that case entries is empty, but
        // excluded still counts the skipped frames.
        if (exposureTimes.isEmpty()) {
            return new DarkCurrentResult(
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, biasMedian, entries, excluded);
        }

        // Линейная аппроксимация
        double[] fit = linearFit(exposureTimes, deltaMedians);

        // Переход к абсолютным единицам
        double slope = fit[0] * gain;      // e-/pix/sec
        double intercept = fit[1] * gain;  // e-/pix

        // Вычисление ошибок
        double[] errors = calcErrors(
            exposureTimes, deltaMedians, fit[0], fit[1], gain);

        return new DarkCurrentResult(
            slope, intercept, errors[0], errors[1],
            biasMedian, entries, excluded);
    }

    // Вычисление ошибок коэффициентов аппроксимации
    private static double[] calcErrors(List<Double> exposureTimes, List<Double> deltaMedians,
                                       double slopeAdu, double interceptAdu, double gain) {
        // Standard least-squares errors. sigmaY comes from the residuals with n-2 degrees of
        // freedom, the slope error is sigmaY/sqrt(Sxx), and the intercept error is sigmaY*sqrt(1/n
        // + meanX²/Sxx), all multiplied by gain.
        int n = exposureTimes.size();
        double meanX = exposureTimes.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        double sumXX = 0.0;
        for (double x : exposureTimes) {
            sumXX += (x - meanX) * (x - meanX);
        }

        double sumResidual2 = 0.0;
        for (int i = 0; i < n; i++) {
            double yFit = slopeAdu * exposureTimes.get(i) + interceptAdu;
            double res = deltaMedians.get(i) - yFit;
            sumResidual2 += res * res;
        }
        // Two points are fitted exactly and leave no degrees of freedom, so with n of 2 or less
        // both errors are NaN.
        double sigmaY = n > 2 ? Math.sqrt(sumResidual2 / (n - 2)) : Double.NaN;

        // Ошибки в абсолютных единицах
        double slopeError = Double.isNaN(sigmaY) ? Double.NaN : (sigmaY / Math.sqrt(sumXX)) * gain;
        double interceptError = Double.isNaN(sigmaY) ? Double.NaN :
            sigmaY * Math.sqrt(1.0 / n + (meanX * meanX) / sumXX) * gain;

        return new double[]{slopeError, interceptError};
    }

    // Получение времени экспозиции из FITS заголовка
    private static double getExposureTime(FitsHeaderInfo header) {
        try {
            // EXPTIME is read first, then EXPOSURE; NaN is returned when both are missing or the
            // value is unparsable.
            if (header.containsKey("EXPTIME")) {
                return Double.parseDouble(header.getString("EXPTIME", "NaN"));
            } else if (header.containsKey("EXPOSURE")) {
                return Double.parseDouble(header.getString("EXPOSURE", "NaN"));
            }
            return Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // Медиана массива
    private static double median(double[] data) {
        // Sorting a copy leaves the image array unchanged; an even count averages the two middle
        // values.
        double[] copy = Arrays.copyOf(data, data.length);
        Arrays.sort(copy);
        int n = copy.length;
        if (n % 2 == 0) {
            return (copy[n/2 - 1] + copy[n/2]) / 2.0;
        } else {
            return copy[n/2];
        }
    }

    // Линейная аппроксимация y = a*x + b
    private static double[] linearFit(List<Double> x, List<Double> y) {
        // Mismatched or empty lists give NaN coefficients; computeDarkCurrent already returns
        // before reaching here when there are no points.
        int n = x.size();
        if (n != y.size() || n == 0)
            return new double[]{Double.NaN, Double.NaN};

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

    /**
     * Arguments are laid out as in DarkCurrentCalc: gain first, dark paths after, and the last
     * "--bias=" wins. Fewer than two arguments prints usage and exits with status 1.
     */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.out.println("Usage: java DarkCurrentCalculator <gain e-/pix> <dark1.fits> [<dark2.fits> ...] [--bias=<bias.fits>]");
            System.exit(1);
        }
        try {
            double gain = Double.parseDouble(args[0]);
            String biasPath = null;
            List<String> darkFiles = Arrays.stream(args, 1, args.length)
                .filter(s -> !s.startsWith("--bias="))
                .toList();
            for (String arg : args) {
                if (arg.startsWith("--bias=")) {
                    biasPath = arg.substring("--bias=".length());
                }
            }

            // Sigma clipping is always on here, so the printed "Bias median" is the clipped mean
            // of the bias frame.
            DarkCurrentResult result = DarkCurrentCalculator.computeDarkCurrent(
                darkFiles, gain, biasPath, true);

            // Вывод результатов
            System.out.printf("Slope (dark current): %.7f e-/pix/sec ± %.7f%n",
                result.slope, result.slopeError);
            System.out.printf("Intercept: %.4f e-/pix ± %.7f%n",
                result.intercept, result.interceptError);
            System.out.printf("Bias median: %s%n", result.biasMedian != null ? result.biasMedian : "not provided");
            System.out.printf("Excluded files: %d%n", result.excludedCount);
            System.out.println("DeltaMedian (ADU) vs Exposure (s) for used darks:");

            // These levels are printed in ADU, before any gain scaling.
            for (DarkEntry e : result.entries) {
                System.out.printf("  %.2f ADU  -> %.2f s%n", e.deltaMedian, e.exposure);
            }

        } catch (NumberFormatException e) {
            System.err.println("Error parsing gain: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("Error reading FITS files: " + e.getMessage());
        }
    }
}
