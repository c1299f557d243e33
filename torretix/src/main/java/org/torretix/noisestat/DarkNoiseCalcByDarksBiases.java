/*
 * Estimates read noise, dark noise and dark current from two dark frames and two bias frames taken
 * at the same exposure. Each pair is center-cropped, flattened and subtracted, so fixed-pattern
 * structure common to both frames cancels. The sigma-clipped spread of each difference gives a
 * per-frame noise. The gap between the dark and bias noise is the dark noise, and the gap between
 * their mean levels, scaled by gain and exposure, is the dark current. main reads the four paths
 * and the options, then prints the filled Result.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import java.io.File;
import java.util.List;

import org.torretix.noisestat.util.CliUtil;
import org.torretix.noisestat.util.SigmaClippingUltraFast;

public class DarkNoiseCalcByDarksBiases {
    
    /**
     * Plain value holder filled by calculateNoise; electron values are the ADU values times gain,
     * so with gain NaN they are all NaN.
     */
    public static class Result {
        public double readNoise_ADU;
        public double readNoise_e;
        public double darkNoise_ADU;
        public double darkNoise_e;
        /**
         * Holds deltaADU / exp * gain, which is electrons per second per pixel when exp is in
         * seconds, or NaN when that value or deltaADU is negative.
         */
        public double darkCurrent_e_per_s;
        public double stdDevDark;
        public double stdDevBias;
        public double expTime_s;
        public double gain;
        public double deltaSignalADU;
        public boolean crop;
        
        @Override
        public String toString() {
            // When deltaSignalADU is NaN, the delta line switches to a text that still has a %s,
            // so the nine arguments always fill nine placeholders and NaN is printed inside that
            // text.
            return String.format("Crop: %s\nGain: %s\nExposure: %s\nRead noise = %s ADU\nRead noise = %s e-/pix\n" +
                    (Double.isNaN(deltaSignalADU) ? "Delta signal = %s undefined base signal > dark signal\n" : "Delta signal = %s ADU\n") +
                    "Dark noise = %s ADU\nDark noise = %s e-/pix\nDark current = %s e-/ADU",
                    crop ? "Y" : "N", gain, expTime_s, readNoise_ADU, readNoise_e, deltaSignalADU, darkNoise_ADU, darkNoise_e, darkCurrent_e_per_s);
        }
    }
    
    private static void printUsage() {
        System.out.println("DarkNoiseCalc — simple tool to dark noise and dark current\n");
        System.out.println("Commands:");
        System.out.println("  dark1.fits dark2.fits bias1.fits bias2.fits --gain <e-/ADU> --exp <exposition>");
    }

    /**
     * The four frames are read in full, cropped and flattened the same way, and each pair is then
     * subtracted element by element.
     */
    public static Result calculateNoise(String darkFile1, String darkFile2,
                                String biasFile1, String biasFile2,
                                double gain, double exp) throws Exception {
        Result result = new Result();
        // Always true here, because all four frames are cropped unconditionally below.
        result.crop = true;
        double[][] dark1Full = FitsImageData.getImageData(new File(darkFile1).getAbsolutePath());
        double[][] dark2Full = FitsImageData.getImageData(new File(darkFile2).getAbsolutePath());
        double[][] bias1Full = FitsImageData.getImageData(new File(biasFile1).getAbsolutePath());
        double[][] bias2Full = FitsImageData.getImageData(new File(biasFile2).getAbsolutePath());

        double[][] dark1 = ImageArit.cropCenter(dark1Full);
        double[][] dark2 = ImageArit.cropCenter(dark2Full);
        double[][] bias1 = ImageArit.cropCenter(bias1Full);
        double[][] bias2 = ImageArit.cropCenter(bias2Full);

        double[] darkFlat1 = ImageArit.flatten(dark1);
        double[] darkFlat2 = ImageArit.flatten(dark2);
        double[] biasFlat1 = ImageArit.flatten(bias1);
        double[] biasFlat2 = ImageArit.flatten(bias2);

        // разности
        double[] diffDark = ImageArit.subtract(darkFlat1, darkFlat2);
        // Clipping with 3.0 and 5 removes outlying differences, such as hot pixels or cosmic-ray
        // hits, before the standard deviation is taken.
        double[] diffDarkClip = SigmaClippingUltraFast.sigmaClip(diffDark, 3.0, 5);
        double stdDevDark = ImageArit.stdDev(diffDarkClip); // σ(dark1 - dark2)

        double[] diffBias = ImageArit.subtract(biasFlat1, biasFlat2);
        double[] diffBiasClip = SigmaClippingUltraFast.sigmaClip(diffBias, 3.0, 5);
        double stdDevBias = ImageArit.stdDev(diffBiasClip); // σ(bias1 - bias2)

        result.stdDevDark = stdDevDark;
        result.stdDevBias = stdDevBias;
        result.gain = gain;
        
        // шум считывания 
        double totalNoiseADU = stdDevDark / Math.sqrt(2.0);
        // For two independent frames with equal noise σ, the difference has variance 2σ², so σ is
        // the difference spread over √2 (for example 7.07 / 1.414 = 5.0 ADU), and totalNoiseADU
        // above is obtained the same way from the dark pair.
        double readADU = stdDevBias / Math.sqrt(2.0);     // шум считывания ADU
        double readNoise = readADU * gain;
        
        result.readNoise_ADU = readADU;
        result.readNoise_e = readNoise;
        result.expTime_s = exp;

        // темновой шум
        double darkADU = Math.sqrt(totalNoiseADU * totalNoiseADU - readADU * readADU);

        // darkCurrent
        double meanDark = (ImageArit.mean(darkFlat1) + ImageArit.mean(darkFlat2)) / 2.0;
        double meanBias = (ImageArit.mean(biasFlat1) + ImageArit.mean(biasFlat2)) / 2.0;
        // Example: mean dark 520 ADU and mean bias 500 ADU give deltaADU 20.
        double deltaADU = meanDark - meanBias;
        // With deltaADU 20, exp 10 and gain 1.5, the result is 20 / 10 * 1.5 = 3.0.
        double darkCurrent = deltaADU / exp * gain;
        // NaN < 0 is false, so a NaN gain leaves deltaADU as measured and only the current NaN.
        if (darkCurrent < 0 || deltaADU < 0) {
        	darkCurrent = Double.NaN;
        	deltaADU = Double.NaN;
        }
        result.deltaSignalADU = deltaADU;
        
        // darkADU is √(readDarkADU² − readADU²), for example √(25 − 9) = 4 ADU; if the dark pair
        // is quieter than the bias pair, the root of a negative number gives NaN.
        result.darkNoise_ADU = darkADU;
        result.darkNoise_e = darkADU * gain;
        result.darkCurrent_e_per_s = darkCurrent;
        
        return result;
    }

    public static void main(String[] args) throws Exception {
    	List<String> parameters = CliUtil.getParameters(args);
    	// The four file paths are positional and required; with fewer, usage is printed and an
    	// exception stops the run.
    	if (parameters.size() < 4) {
    		printUsage();
    		throw new IllegalArgumentException("Missing parameters. Required: dark1 dark2 bias1 bias2");
    	}

    	String darkFile1 = parameters.get(0);
        String darkFile2 = parameters.get(1);
        String biasFile1 = parameters.get(2);
        String biasFile2 = parameters.get(3);
        // A missing gain gives NaN and a missing exposure defaults to 1.0, so all electron values
        // become NaN without a gain.
        double gain = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "gain", Double.NaN);
        double exp = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "exp", 1.0);
        Result r = calculateNoise(darkFile1, darkFile2, biasFile1, biasFile2, gain, exp);
        System.out.println(r);
    }
}
