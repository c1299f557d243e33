/*
 * Measures camera gain in electrons per ADU from two flat frames and two bias frames using the
 * photon transfer relation. The mean levels give the net flat signal. The variances of the flat
 * and bias differences isolate the shot noise of that signal. Either overload can be used: one
 * reads FITS paths and delegates to the array version, and main does the same from four
 * command-line arguments.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import java.io.IOException;

public class GainByDarksFlats {
	/**
	 * Immutable result; only the combined flat and bias levels and the gain are kept.
	 */
	public static class Result {
		private double signalFlat;
		private double signalBias;
		private double gain;
		
		public Result(double signalFlat, double signalBias, double gain) {
			this.signalFlat = signalFlat;
			this.signalBias = signalBias;
			this.gain = gain;
		}

		public double getSignalFlat() {
			return signalFlat;
		}

		public double getSignalBias() {
			return signalBias;
		}

		public double getGain() {
			return gain;
		}
	}

    /**
     * Paths are passed to the FITS reader as given, and the raw one-dimensional data is used
     * uncropped.
     */
    public static Result calcGain(String flatFile1, String flatFile2, String biasFile1, String biasFile2) throws IOException {
    	double[] flat1 = FitsImageData.getImageRawData(flatFile1).data;
        double[] flat2 = FitsImageData.getImageRawData(flatFile2).data;
        double[] bias1 = FitsImageData.getImageRawData(biasFile1).data;
        double[] bias2 = FitsImageData.getImageRawData(biasFile2).data;
        return calcGain(flat1, flat2, bias1, bias2);
    }

    /**
     * Expects four arrays of matching layout, because each pair is differenced element by element.
     */
    public static Result calcGain(double[] flat1, double[] flat2, double[] bias1, double[] bias2) {
        double meanFlat1 = ImageArit.mean(flat1);
        double meanFlat2 = ImageArit.mean(flat2);
        double meanBias1 = ImageArit.mean(bias1);
        double meanBias2 = ImageArit.mean(bias2);

        double signalFlat = (meanFlat1 + meanFlat2) / 2.0; // S_flat + S_bias
        double signalBias = (meanBias1 + meanBias2) / 2.0; // S_bias
        double S = signalFlat - signalBias; // чистый сигнал

        // Дисперсии разностей
        double varFlatDiff = ImageArit.varianceOfDifference(flat1, flat2); // Var(F1 - F2)
        double varBiasDiff = ImageArit.varianceOfDifference(bias1, bias2); // Var(B1 - B2)

        // Формула gain
        double gain = 2.0 * S / (varFlatDiff - varBiasDiff);

        return new Result(signalFlat, signalBias, gain);
    }

    public static void main(String[] args) throws Exception {
        // Exactly four paths are required; any other count prints a usage line and exits with
        // status 1.
        if (args.length != 4) {
            System.out.println("Use: java GainByDarksFlats flat1.fits flat2.fits bias1.fits bias2.fits");
            System.exit(1);
        }

        String flat1Path = args[0];
        String flat2Path = args[1];
        String bias1Path = args[2];
        String bias2Path = args[3];

        // Чтение FITS 
        double[] flat1 = FitsImageData.getImageRawData(flat1Path).data;
        double[] flat2 = FitsImageData.getImageRawData(flat2Path).data;
        double[] bias1 = FitsImageData.getImageRawData(bias1Path).data;
        double[] bias2 = FitsImageData.getImageRawData(bias2Path).data;

        Result result = calcGain(flat1, flat2, bias1, bias2);

        // main reads the private Result fields directly, which Java permits because Result is
        // nested in this class.
        System.out.println("Mean flat signal (ADU): " + result.signalFlat);
        System.out.println("Mean bias signal (ADU): " + result.signalBias);
        System.out.println("GAIN (e-/ADU): " + result.gain);
    }
}
