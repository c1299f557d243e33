/*
 * Estimates read noise from a pair of bias FITS frames by subtracting one from the other and
 * measuring the spread of the difference twice: once with ImageArit.robustSigma given k, stored as
 * the sigma-clipped figure, and once from the MAD. Each spread is divided by sqrt(2) for the
 * per-frame noise in ADU and multiplied by the gain for electrons. The results go into a Result
 * along with gain, crop and k, and main reads two paths plus an optional --gain and prints both
 * estimates.
 */
package org.torretix.noisestat;

import cz.cytefen.fits.image.FitsImageData;

import org.torretix.noisestat.util.CliUtil;

public class ReadNoiseCalculator {
    /**
     * Public fields with matching accessors; the MAD figures and the robustSigma figures each come
     * in ADU and in electrons.
     */
    public static class Result {
        public double gain;
        public boolean crop;

        public double readNoiseADUFromMad;
        public double readNoiseElectronsFromMad;

        public double readNoiseSigmaClippedADU;
        public double readNoiseSigmaClippedElectrons;

        public double kClip;

        public Result(double gain,
                      boolean crop,
                      double readNoiseADUFromMad,
                      double readNoiseElectronsFromMad,
                      double readNoiseSigmaClippedADU,
                      double readNoiseSigmaClippedElectrons,
                      double kClip) {
            this.gain = gain;
            this.crop = crop;
            this.readNoiseADUFromMad = readNoiseADUFromMad;
            this.readNoiseElectronsFromMad = readNoiseElectronsFromMad;
            this.readNoiseSigmaClippedADU = readNoiseSigmaClippedADU;
            this.readNoiseSigmaClippedElectrons = readNoiseSigmaClippedElectrons;
            this.kClip = kClip;
        }

		public double getGain() {
			return gain;
		}

		public void setGain(double gain) {
			this.gain = gain;
		}

		public boolean isCrop() {
			return crop;
		}

		public void setCrop(boolean crop) {
			this.crop = crop;
		}

		public double getReadNoiseADUFromMad() {
			return readNoiseADUFromMad;
		}

		public void setReadNoiseADUFromMad(double readNoiseADUFromMad) {
			this.readNoiseADUFromMad = readNoiseADUFromMad;
		}

		public double getReadNoiseElectronsFromMad() {
			return readNoiseElectronsFromMad;
		}

		public void setReadNoiseElectronsFromMad(double readNoiseElectronsFromMad) {
			this.readNoiseElectronsFromMad = readNoiseElectronsFromMad;
		}

		public double getReadNoiseSigmaClippedADU() {
			return readNoiseSigmaClippedADU;
		}

		public void setReadNoiseSigmaClippedADU(double readNoiseSigmaClippedADU) {
			this.readNoiseSigmaClippedADU = readNoiseSigmaClippedADU;
		}

		public double getReadNoiseSigmaClippedElectrons() {
			return readNoiseSigmaClippedElectrons;
		}

		public void setReadNoiseSigmaClippedElectrons(double readNoiseSigmaClippedElectrons) {
			this.readNoiseSigmaClippedElectrons = readNoiseSigmaClippedElectrons;
		}

		public double getkClip() {
			return kClip;
		}

		public void setkClip(double kClip) {
			this.kClip = kClip;
		}
        
    }

    /**
     * Uses k = 3.0.
     */
    public static Result calculate(String bias1, String bias2, double gain, boolean crop) throws Exception {
        return calculate(bias1, bias2, gain, crop, 3.0);
    }

    public static Result calculate(String bias1,
                                   String bias2,
                                   double gain,
                                   boolean crop,
                                   double k) throws Exception {

        double[][] imageData1 = FitsImageData.getImageData(bias1);
        double[][] imageData2 = FitsImageData.getImageData(bias2);

        // Both frames go through the same branch, so cropped or not they are flattened the same
        // way before subtracting.
        double[] data1 = crop ? ImageArit.flatten(ImageArit.cropCenter(imageData1)) : ImageArit.flatten(imageData1);
        double[] data2 = crop ? ImageArit.flatten(ImageArit.cropCenter(imageData2)) : ImageArit.flatten(imageData2);

        double[] diff = ImageArit.subtract(data1, data2);

        // Checked after loading and subtracting and before the sigma estimates, so interrupting
        // the calling thread stops the work here; isInterrupted leaves the flag set.
        if (Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("Interrupted");
        }

        // stabilní odhad sigma z rozdílu
        double stdDev = ImageArit.robustSigma(diff, k, 5);

        // rozdíl dvou bias snímků: sigma(diff) = sqrt(2) * sigma_read, proto dělíme sqrt(2)
        double readNoiseADU = stdDev / Math.sqrt(2.0);
        // Example: a difference sigma of 7.07 ADU gives 7.07 / 1.414 = 5.0 ADU, and at gain 0.25
        // that is 1.25 e-.
        double readNoiseElectrons = readNoiseADU * gain;

        // MAD varianta
        double mad = ImageArit.mad(diff);
        // MAD_TO_SIGMA turns the MAD into a sigma, which again covers both frames and so is
        // divided by sqrt(2) too.
        double sigmaFromMad = ImageArit.MAD_TO_SIGMA * mad;
        double readNoiseADUFromMad = sigmaFromMad / Math.sqrt(2.0);
        double readNoiseElectronsFromMad = readNoiseADUFromMad * gain;

        // The constructor takes the MAD pair before the robustSigma pair, so this argument order
        // is what keeps each figure under its own name.
        return new Result(
                gain,
                crop,
                readNoiseADUFromMad,
                readNoiseElectronsFromMad,
                readNoiseADU,
                readNoiseElectrons,
                k
        );
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ReadNoiseCalculator <bias1.fits> <bias2.fits> --gain <gain>");
            System.exit(1);
        }

        // 1.0 is passed as the fallback gain, in which case electron figures equal ADU ones; the
        // first two arguments are always used as the frame paths, so options must follow them.
        double gain = CliUtil.parseDoubleOpt(CliUtil.getOpts(args), "gain", 1.0);
        // Crop is always on when run from the command line.
        Result r = calculate(args[0], args[1], gain, true);

        System.out.println("Gain: "+r.gain);
        System.out.println("Crop: "+r.crop);
        System.out.println("Read noise from σ [ADU]: "+r.readNoiseSigmaClippedADU);
        System.out.println("Read noise from σ [e-/pix]: "+r.readNoiseSigmaClippedElectrons);
        System.out.println("Read noise from MAD [ADU]: "+r.readNoiseADUFromMad);
        System.out.println("Read noise from MAD [e-/pix]: "+r.readNoiseElectronsFromMad);
    }
}
