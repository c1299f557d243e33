/*
 * Command-line tool that estimates camera noise figures from FITS frames. main splits the
 * arguments into a lowercased command, positional file paths and "--key value" options, then
 * dispatches to one of three routines. computeRN and computeDN load two frames, difference them,
 * convert the MAD of the difference to a single-frame sigma and scale it by gain. computeCurrent
 * compares the median and mean levels of two darks taken at different exposure times. Every
 * routine prints its results with Locale.ROOT formatting and returns nothing, and all of them
 * share the MAD-to-sigma constants.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DarkAnalyzer {
    /**
     * Scales a median absolute deviation to a standard deviation for Gaussian noise; for example a
     * MAD of 3 ADU becomes a sigma of 4.4478 ADU.
     */
    private static final double MAD_TO_SIGMA = 1.4826; // для нормального распределения
    /**
     * The difference of two frames with equal independent noise has twice the variance of one
     * frame, so its sigma is divided by this to get the single-frame sigma.
     */
    private static final double SQRT2 = Math.sqrt(2.0);

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            printUsage();
            return;
        }
        // Locale.ROOT keeps the lowercase mapping independent of the default locale, so "RN" and
        // "rn" both match the case label.
        String cmd = args[0].toLowerCase(Locale.ROOT);
        List<String> files = new ArrayList<>();
        Map<String,String> opts = new HashMap<>();

        // простейший парсер аргументов
        for (int i=1;i<args.length;i++) {
            String a = args[i];
            // An option takes the next argument as its value only if that argument does not itself
            // start with "--". Otherwise the key is stored with a null value, so "--bias --gain 2"
            // leaves bias null and gain "2". A repeated key keeps its last value.
            if (a.startsWith("--")) {
                String key = a.substring(2);
                String val = null;
                if (i+1<args.length && !args[i+1].startsWith("--")) {
                    val = args[++i];
                }
                opts.put(key, val);
            } else {
                files.add(a);
            }
        }

        switch (cmd) {
            case "rn":
                if (files.size() != 2) {
                    System.err.println("rn requires 2 bias files");
                    printUsage();
                    return;
                }
                // gain defaults to 1.0, in which case the printed electron figures equal the ADU
                // figures.
                double gainRN = parseDoubleOpt(opts, "gain", 1.0);
                computeRN(files.get(0), files.get(1), gainRN);
                break;
            case "dn":
                if (files.size() < 2) {
                    System.err.println("dn requires at least 2 dark files");
                    printUsage();
                    return;
                }
                double gainDN = parseDoubleOpt(opts, "gain", 1.0);
                String biasFile = opts.get("bias");
                computeDN(files.get(0), files.get(1), biasFile, gainDN, parseDoubleOpt(opts, "exp", 1.0));
                break;
            case "current":
                // Only containsKey is checked here. So "--t1" followed directly by another option
                // stores null, and Double.parseDouble below throws a NullPointerException. A
                // non-numeric value throws NumberFormatException out of main.
                if (files.size() != 2 || !opts.containsKey("t1") || !opts.containsKey("t2")) {
                    System.err.println("current requires: dark1 dark2 [--bias bias.fits] --t1 <s> --t2 <s> --gain <e/ADU>");
                    printUsage();
                    return;
                }
                double gainCur = parseDoubleOpt(opts, "gain", 1.0);
                double t1 = Double.parseDouble(opts.get("t1"));
                double t2 = Double.parseDouble(opts.get("t2"));
                computeCurrent(files.get(0), files.get(1), opts.get("bias"), gainCur, t1, t2);
                break;
            default:
                System.err.println("Unknown command: " + cmd);
                printUsage();
        }
    }

    private static double parseDoubleOpt(Map<String,String> opts, String key, double def) {
        // Falls back to def when the key is absent or was given without a value; text that does not
        // parse, for example "--gain abc", throws instead of silently becoming def.
        if (!opts.containsKey(key) || opts.get(key) == null) return def;
        try {
            return Double.parseDouble(opts.get(key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Option --" + key + " is not a number: " + opts.get(key));
        }
    }

    // rn: два файла (например два bias), вычитаем и считаем MAD -> оценка RN
    private static void computeRN(String biasA, String biasB, double gain) throws IOException {
        double[] imgA = FitsImageData.getImageRawData(biasA).data;

        double[] imgB = FitsImageData.getImageRawData(biasB).data;

        // Differencing two bias frames removes structure common to both, so the spread of diff
        // reflects the random noise of the pair.
        double[] diff = ImageArit. subtract(imgA, imgB);

        double mad = ImageArit.mad(diff);
        double sigmaDiff = mad * MAD_TO_SIGMA; // оценка стандартного отклонения разницы в ADU
        // шум отдельной биас-экспозиции: sigma_single = sigmaDiff / sqrt(2)
        double sigmaSingleADU = sigmaDiff / SQRT2;
        // Worked through: a MAD of 2.0 ADU gives sigmaDiff 2.9652, a single-frame sigma of 2.0967
        // ADU, and with gain 1.5 a read noise of 3.145 e-.
        double rn_e = sigmaSingleADU * gain;

        System.out.println("=== Read noise estimation (from bias pair) ===");
        System.out.printf(Locale.ROOT, "MAD(diff) = %.6f ADU\n", mad);
        System.out.printf(Locale.ROOT, "sigma_diff = MAD*1.4826 = %.6f ADU\n", sigmaDiff);
        System.out.printf(Locale.ROOT, "sigma(single) = sigma_diff / sqrt(2) = %.6f ADU\n", sigmaSingleADU);
        System.out.printf(Locale.ROOT, "Read noise (RN) = sigma_single * gain = %.6f e-\n", rn_e);
    }

    // dn: два темновых (similar exposure) — считаем шум по разности
    private static void computeDN(String darkA, String darkB, String biasFile, double gain, double exposure) throws IOException {
        double[] imgA = FitsImageData.getImageRawData(darkA).data;

        double[] imgB = FitsImageData.getImageRawData(darkB).data;

        // biasFile is null when "--bias" is absent or given without a value; then the raw darks
        // are differenced directly.
        if (biasFile != null) {
            double[] bias = FitsImageData.getImageRawData(biasFile).data;

            // вычитаем биас (если есть)
            imgA = ImageArit.subtract(imgA, bias);
            imgB = ImageArit.subtract(imgB, bias);
        }

        double[] diff = ImageArit.subtract(imgA, imgB);

        double mad = ImageArit.mad(diff);
        double sigmaDiff = mad * MAD_TO_SIGMA;
        double sigmaSingleADU = sigmaDiff / SQRT2;
        // This sigma still contains read noise as well as dark noise; the message below gives the
        // quadrature subtraction that separates them.
        double sigmaSingleE = sigmaSingleADU * gain;

        System.out.println("=== Dark noise estimation (from dark pair) ===");
        System.out.printf(Locale.ROOT, "MAD(diff) = %.6f ADU\n", mad);
        System.out.printf(Locale.ROOT, "sigma_diff = %.6f ADU, sigma_single = %.6f ADU\n", sigmaDiff, sigmaSingleADU);
        System.out.printf(Locale.ROOT, "sigma_single (electrons) = %.6f e-\n", sigmaSingleE);
        System.out.println("If you know RN (e-), compute DN = sqrt(sigma_single_e^2 - RN^2) to get dark-noise (e-).\n" +
                           "If DN^2 <= 0 => dark-noise not resolved.");
    }

    // current: два дарка разной экспозиции -> используем медиану/среднее для вычисления темнового тока
    private static void computeCurrent(String dark1, String dark2, String biasFile, double gain,
                                       double t1, double t2) throws IOException {
        double[] d1 = FitsImageData.getImageRawData(dark1).data;

        double[] d2 = FitsImageData.getImageRawData(dark2).data;

        double[] bias = null;
        double[] s1 = null;
        double[] s2 = null;

        if (biasFile != null) {
            bias = FitsImageData.getImageRawData(biasFile).data;
            // вычитаем биас
            s1 = ImageArit.subtract(d1, bias);
            s2 = ImageArit.subtract(d2, bias);
        }

        // используем медиану для устойчивости (можно заменить на mean)
        double med1 = ImageArit.median( bias != null ? s1 : d1);
        double med2 = ImageArit.median( bias != null ? s2 : d2);

        double deltaADU = med2 - med1;
        double deltaT = t2 - t1;
        // The rate is the change in level over the change in time. For example, medians of 100 and
        // 160 ADU at 10 s and 70 s give 1 ADU/s, or 1.2 e-/s/pix at gain 1.2. Equal t1 and t2 make
        // deltaT zero, so the result is infinite or NaN.
        double idark_e_per_s = (deltaADU / deltaT) * gain; // e-/s/pix

        System.out.println("=== Dark current from two exposures using median ===");
        System.out.printf(Locale.ROOT, "median(D1" + (bias!=null ? "-B" : "") + ") = %.6f ADU (t1=%.1fs)\n", med1, t1);
        System.out.printf(Locale.ROOT, "median(D2" + (bias!=null ? "-B" : "") + ") = %.6f ADU (t2=%.1fs)\n", med2, t2);
        System.out.printf(Locale.ROOT, "Delta ADU = %.6f over Delta t = %.3f s => ADU/s = %.9f\n", deltaADU, deltaT, deltaADU/deltaT);
        System.out.printf(Locale.ROOT, "Dark current = ADU/s * gain = %.9e e-/s/pix\n", idark_e_per_s);

        // также покажем средние для сравнения
        System.out.println();

        // The mean uses the same arrays as the median, so the two printed rates can be compared
        // directly; the median is less affected by outlying pixel values than the mean.
        double meanD1 = ImageArit.mean(bias != null ? s1 : d1);
        double meanD2 = ImageArit.mean(bias != null ? s2 : d2);
        double meanDeltaADU = meanD2 - meanD1;
        double idark_e_per_sFromMean = (meanDeltaADU / deltaT) * gain;
        System.out.println("=== Dark current from two exposures using mean ===");
        System.out.printf(Locale.ROOT, "mean(D1" + (bias!=null ? "-B" : "") + ") = %.6f ADU (t1=%.1fs)\n", meanD1, t1);
        System.out.printf(Locale.ROOT, "mean(D2" + (bias!=null ? "-B" : "") + ") = %.6f ADU (t2=%.1fs)\n", meanD2, t2);
        System.out.printf(Locale.ROOT, "Delta ADU = %.6f over Delta t = %.3f s => ADU/s = %.9f\n", meanDeltaADU, deltaT, meanDeltaADU / deltaT);
        System.out.printf(Locale.ROOT, "Dark current = ADU/s * gain = %.9e e-/s/pix\n", idark_e_per_sFromMean);

        System.out.println();
        // диагностические оценки на основе разности
        double[] diff = ImageArit.subtract(bias != null ? s1 : d1, bias != null ? s2 : d2);
        double madDiff = ImageArit.mad(diff);
        double sigmaDiff = madDiff * MAD_TO_SIGMA;
        double sigmaSingleADU = sigmaDiff / SQRT2;
        double sigmaSingleE = sigmaSingleADU * gain;

        System.out.printf(Locale.ROOT, "(Diagnostic) MAD(diff D2-D1) = %.6f ADU => sigma_single_e = %.6f e-\n", madDiff, sigmaSingleE);

        System.out.println("Use the diagnostic sigma to estimate uncertainty on Delta ADU if needed.");
    }

    private static void printUsage() {
        // Lists the three commands and their options; main calls it when no command, an unknown
        // command or the wrong number of files is given.
        System.out.println("DarkAnalyzer — simple tool to compute RN / DN / dark current from FITS files\n");
        System.out.println("Commands:");
        System.out.println("  rn bias1.fits bias2.fits --gain <e-/ADU>\n" +
                           "    Compute read noise from two bias files (diff -> MAD -> RN)");
        System.out.println("  dn dark1.fits dark2.fits [--bias bias.fits] --gain <e-/ADU> [--exp <s>]\n" +
                           "    Compute dark noise from two darks (same exposure)");
        System.out.println("  current dark_t1.fits dark_t2.fits [--bias bias.fits] --t1 <s> --t2 <s> --gain <e-/ADU>\n" +
                           "    Compute dark current from two darks with different exposure times");
    }
}
