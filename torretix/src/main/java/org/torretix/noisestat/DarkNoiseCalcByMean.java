/*
 * Estimates dark current, read noise, dark noise and signal-to-noise from one dark frame and one
 * bias frame, with an optional second bias. The mean levels of dark and bias give the dark signal
 * in ADU, converted to electrons per second with gain and exposure. Read noise is either passed in
 * or, when a second bias is given, taken from the clipped spread of the difference of the two bias
 * frames. Dark noise is the dark frame's robust spread with read noise removed in quadrature, and
 * both feed the SNR. main parses paths and options and always calls calculate with cropping on.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.torretix.noisestat.util.CliUtil;

public class DarkNoiseCalcByMean {
    
    /**
     * Output of calculate; readNoise_e and rn end up with the same value, either the given or the
     * derived read noise.
     */
    public static class Result {
        public double deltaADU;              // mean(dark) − mean(bias)
        public double readNoise_e;           // read noise [e-]
        public double expTime_s;             // exposure time [s]
        public double darkNoise_e;           // dark-current shot noise [e-]
        public double darkCurrent_e_per_s;   // dark current [e-/s/pix]
        public double meanDark;              // mean(dark image)
        public double meanBias;              // mean(bias image)
        public double gain;                  // gain [e-/ADU]
        /**
         * Starts as the rn argument and is replaced only when read noise is derived from the two
         * bias frames.
         */
        public double rn;
        public boolean usedBiasOpt;          // true if secondary bias used for RN
        public double snr;                   // signal-to-noise ratio
        public boolean crop;
        
        @Override
        public String toString() {
            // The crop flag is joined into the format text, so the remaining eight %s placeholders
            // line up with the eight arguments; a negative delta prints a text instead of the
            // number.
            return String.format("Crop: " + (crop ? "Y" : "N") + "\nGain: %s\nExposure: %s\nDelta = %s ADU\nRead noise = %s e-/pix\n" +
                            "Exp time = %s s\nDark noise = %s e-/pix\nDark current = %s e-/s/pix\nSNR = %s",
                    gain, expTime_s,
                    deltaADU < 0 ? "bias has larger" : deltaADU,
                    readNoise_e,
                    expTime_s, darkNoise_e, darkCurrent_e_per_s, snr);
        }
    }
    
    private static void printUsage() {
        System.out.println("DarkNoiseCalcByMean — simple tool to calculate dark current by means\n");
        System.out.println("Commands:");
        System.out.println("  dark.fits bias.fits --exp <exposition> [--gain <e-/ADU> --rn <read_noise>]");
    }
    
    /**
     * rn and gain may be NaN; biasFileOpt may be null, and then read noise can come only from rn.
     */
    public static Result calculate(String darkFile, String biasFile, String biasFileOpt, double gain, double exp, boolean crop, double rn)
            throws IOException {
        Result result = new Result();
        result.crop = crop;
        double[][] dark = crop ? ImageArit.cropCenter(
                FitsImageData.getImageData(new File(darkFile).getAbsolutePath())) :
                FitsImageData.getImageData(new File(darkFile).getAbsolutePath());
        double[][] bias = crop ? ImageArit.cropCenter(
                FitsImageData.getImageData(new File(biasFile).getAbsolutePath())) :
                FitsImageData.getImageData(new File(biasFile).getAbsolutePath());

        // Both stay null without a second bias, and later code checks biasOpt before using
        // biasOptArr.
        double[][] biasOpt = null;
        double[] biasOptArr = null;
        if (biasFileOpt != null) {
            biasOpt = crop ? ImageArit.cropCenter(
                    FitsImageData.getImageData(new File(biasFileOpt).getAbsolutePath())) :
                    FitsImageData.getImageData(new File(biasFileOpt).getAbsolutePath());
            biasOptArr = ImageArit.flatten(biasOpt);
            result.usedBiasOpt = true;
        }

        double[] darkArr = ImageArit.flatten(dark);
        double[] biasArr = ImageArit.flatten(bias);

        double meanDark = ImageArit.mean(darkArr);
        double meanBias = ImageArit.mean(biasArr);
        result.meanDark = meanDark;
        result.meanBias = meanBias;
        result.gain = gain;
        result.rn = rn;

        // read noise calculation from the two bias frames when not given
        if (Double.isNaN(rn)) {
            // Derivation runs only when rn is NaN and a second bias exists; otherwise rn stays NaN
            // and every later noise value becomes NaN.
            if (biasOpt != null) {
                double[] diff = ImageArit.subtract(biasArr, biasOptArr);
                // The robust spread of the bias difference removes bias structure common to both
                // frames, leaving only random noise.
                double stdDevBiasDiff = ImageArit.robustSigma(diff, 3.0, 5);

                // Example: a difference spread of 4.24 ADU gives 3.0 ADU per frame, and gain 1.5
                // gives rn = 4.5 e-; a NaN gain makes rn NaN.
                double readNoiseADU = stdDevBiasDiff / Math.sqrt(2.0);
                rn = readNoiseADU * gain; // [e-]
                result.rn = rn;
            }
        }

        // mean bias subtraction
        double deltaADU = meanDark - meanBias;
        result.deltaADU = deltaADU;
        result.expTime_s = exp;

        // dark current in e- per s per pixel
        double darkCurrent = deltaADU / exp * gain; // [e-/s/pix]
        // Example: deltaADU 20, exp 10 and gain 1.5 give 3.0 e-/s/pix; a negative value, meaning
        // bias above dark, becomes NaN.
        if (darkCurrent < 0) {
            darkCurrent = Double.NaN; // if bias level above dark
        }
        result.darkCurrent_e_per_s = darkCurrent;

        // dark noise in electrons (based on measured sigma and read noise)
        double darkNoise_e = Double.NaN;
        // Dark noise needs both values; with either NaN it stays NaN, and so does the SNR.
        if (!Double.isNaN(rn) && !Double.isNaN(gain)) {
            // Taken on the single dark frame, not on a difference, so any fixed pattern left in
            // the frame is counted in this spread.
            double stdDevDark = ImageArit.robustSigma(darkArr, 3.0, 3);
            double stdDevDark_e = stdDevDark * gain;
            double darkNoiseSq = stdDevDark_e * stdDevDark_e - rn * rn;
            // Example: a spread of 4 ADU at gain 1.5 is 6 e-, and √(36 − 4.5²) = √15.75 ≈ 3.97 e-;
            // if rn exceeds the frame spread, the root of a negative gives NaN.
            darkNoise_e = Math.sqrt(darkNoiseSq);
        }
        result.darkNoise_e = darkNoise_e;
        result.readNoise_e = rn;

        // SNR calculation
        double signal_e = darkCurrent * exp;         // dark signal [e-]
        // Because darkNoise_e² + rn² rebuilds stdDevDark_e², total noise equals the frame spread
        // in electrons; with the numbers above, 30 e- of signal over 6 e- gives SNR 5.
        double totalNoise_e = Math.sqrt(darkNoise_e * darkNoise_e + rn * rn);
        result.snr = signal_e / totalNoise_e;
        return result;
    }
    
    public static void main(String[] args) throws IOException {
        List<String> parameters = CliUtil.getParameters(args);
        // Dark and bias paths are required; a third positional path becomes the optional second
        // bias.
        if (parameters.size() < 2) {
            printUsage();
            throw new IllegalArgumentException("Missing parameters. At least: dark.fits bias.fits");
        }
        String darkFile = new File(parameters.get(0)).getAbsolutePath();
        String biasFile = new File(parameters.get(1)).getAbsolutePath();
        String biasFileOpt = null;
        
        if (parameters.size() > 2) {
            biasFileOpt = new File(parameters.get(2)).getAbsolutePath();
        }

        // exp is read without a default, unlike gain and rn, which default to NaN.
        double exp = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "exp");
        double gain = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "gain", Double.NaN);
        double rn = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "rn", Double.NaN);

        // main always crops; uncropped analysis is reachable only by calling calculate directly.
        Result r = calculate(darkFile, biasFile, biasFileOpt, gain, exp, true, rn);
        System.out.println(r);
    }
}
