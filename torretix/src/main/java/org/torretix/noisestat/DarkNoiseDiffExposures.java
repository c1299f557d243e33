/*
 * Derives read noise, dark noise and dark current from a pair of long-exposure darks and a pair of
 * short-exposure frames. All four are center-cropped and flattened. Each pair is subtracted and
 * sigma-clipped, and its standard deviation is taken. The short pair's spread gives read noise.
 * The excess variance of the long pair over the short pair gives dark noise, and the gap in mean
 * level over the exposure difference gives dark current. main collects the paths and options and prints
 * the Result.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import java.io.File;
import java.util.List;

import org.torretix.noisestat.util.CliUtil;
import org.torretix.noisestat.util.SigmaClippingUltraFast;

public class DarkNoiseDiffExposures {
    
    /**
     * Values filled by calculate; every electron figure is the ADU figure times gain, so a NaN
     * gain yields NaN electrons.
     */
    public static class Result {
        public double readNoise_ADU;
        public double readNoise_e;
        public double darkNoise_ADU;
        public double darkNoise_e;
        public double darkCurrent_e_per_s;
        public double stdDevDark;    // σ(dark1 - dark2)
        public double stdDevShort;   // σ(short1 - short2)
        public double expLong_s;
        public double expShort_s;
        public double gain;
        
        @Override
        public String toString() {
            // Prints only the five derived quantities with eight decimals; the stored spreads,
            // exposures and gain are not shown.
            return String.format(
                    "Read noise = %.8f ADU\n" +
                    "Read noise = %.8f e- RMS\n" +
                    "Dark noise = %.8f ADU\n" +
                    "Dark noise = %.8f e- RMS\n" +
                    "Dark current = %.8f e-/pix/s\n",
                    readNoise_ADU, readNoise_e, darkNoise_ADU, darkNoise_e, darkCurrent_e_per_s);
        }
    }
    
    private static void printUsage() {
        System.out.println("DarkNoiseDiffExposures — dark noise & dark current tool\n");
        System.out.println("Usage:");
        System.out.println("  dark1.fits dark2.fits short1.fits short2.fits --gain <e-/ADU> --expLong <sec> --expShort <sec>");
    }
    
    /**
     * The two pairs are handled in parallel through the same load, crop, flatten, subtract and
     * clip steps, so both spreads describe the same central region.
     */
    public static Result calculate(String darkFile1, String darkFile2,
                                            String shortFile1, String shortFile2,
                                            double gain, double expLong, double expShort) throws Exception {
        Result result = new Result();
        result.gain = gain;
        result.expLong_s = expLong;
        result.expShort_s = expShort;

        // загрузка
        double[][] dark1 = FitsImageData.getImageData(new File(darkFile1).getAbsolutePath());
        double[][] dark2 = FitsImageData.getImageData(new File(darkFile2).getAbsolutePath());
        double[][] short1 = FitsImageData.getImageData(new File(shortFile1).getAbsolutePath());
        double[][] short2 = FitsImageData.getImageData(new File(shortFile2).getAbsolutePath());

        // обрезка
        dark1 = ImageArit.cropCenter(dark1);
        dark2 = ImageArit.cropCenter(dark2);
        short1 = ImageArit.cropCenter(short1);
        short2 = ImageArit.cropCenter(short2);

        // разворачивание
        double[] darkFlat1 = ImageArit.flatten(dark1);
        double[] darkFlat2 = ImageArit.flatten(dark2);
        double[] shortFlat1 = ImageArit.flatten(short1);
        double[] shortFlat2 = ImageArit.flatten(short2);

        // разности
        double[] diffDark = ImageArit.subtract(darkFlat1, darkFlat2);
        double[] diffShort = ImageArit.subtract(shortFlat1, shortFlat2);

        // робастная sigma
        double[] diffDarkClip = SigmaClippingUltraFast.sigmaClip(diffDark, 3.0, 5);
        double[] diffShortClip = SigmaClippingUltraFast.sigmaClip(diffShort, 3.0, 5);

        // Clipping at 3.0 and 5 before the standard deviation keeps hot pixels and cosmic-ray hits
        // from inflating the spread.
        double stdDevDark = ImageArit.stdDev(diffDarkClip);    // σ(dark1 - dark2)
        double stdDevShort = ImageArit.stdDev(diffShortClip);  // σ(short1 - short2)

        result.stdDevDark = stdDevDark;
        result.stdDevShort = stdDevShort;

        // шум считывания 
        double readNoiseADU = stdDevShort / Math.sqrt(2.0);    // в ADU
        // The short pair stands in for bias: its difference spread over √2 is per-frame read
        // noise, for example 5.66 / 1.414 = 4.0 ADU.
        double readNoiseE = readNoiseADU * gain;                 // в электронах
        result.readNoise_ADU = readNoiseADU;
        result.readNoise_e = readNoiseE;

        // темновой шум
        double darkNoiseSqADU = (stdDevDark * stdDevDark - stdDevShort * stdDevShort) / 2.0;
        // Example: stdDevDark 6 and stdDevShort 4 give (36 − 16) / 2 = 10, so dark noise is 3.162
        // ADU; zero or a negative excess gives NaN.
        double darkNoiseADU = (darkNoiseSqADU > 0) ? Math.sqrt(darkNoiseSqADU) : Double.NaN;
        result.darkNoise_ADU = darkNoiseADU;
        result.darkNoise_e = darkNoiseADU * gain;

        // темновой ток
        double meanDark = (ImageArit.mean(darkFlat1) + ImageArit.mean(darkFlat2)) / 2.0;
        double meanShort = (ImageArit.mean(shortFlat1) + ImageArit.mean(shortFlat2)) / 2.0;
        double deltaADU = meanDark - meanShort;
        // The mean gap builds up over the exposure difference; for example a 30 ADU gap between
        // 70 s and 10 s at gain 2 gives 1.0 e-/pix/s.
        double darkCurrent = deltaADU / (expLong - expShort) * gain;
        // A short pair brighter than the long pair gives a negative current, which is replaced by
        // NaN.
        if (darkCurrent < 0) {
            darkCurrent = Double.NaN;
        }
        result.darkCurrent_e_per_s = darkCurrent;

        return result;
    }
    
    public static void main(String[] args) throws Exception {
    	List<String> params = CliUtil.getParameters(args);
    	// With fewer than four paths, usage is printed and main returns without error.
    	if (params.size() < 4) {
    		printUsage();
    		return;
    	}
        String dark1 = params.get(0);
        String dark2 = params.get(1);
        String short1 = params.get(2);
        String short2 = params.get(3);
        // Each option defaults to NaN when absent, so a missing gain, expLong or expShort leaves the
        // matching results NaN.
        double gain = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "gain", Double.NaN);
        double expLong = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "expLong", Double.NaN);
        double expShort = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "expShort", Double.NaN);

	    Result r = calculate(dark1, dark2, short1, short2, gain, expLong, expShort);
	    System.out.println(r);
    }
}
