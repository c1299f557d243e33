/*
 * Measures star quality in a whole image or in a selected area. Both public methods reduce the
 * image to one 2D plane: layer 1 when there are at least three layers, layer 0 otherwise. They
 * then share getStarMetricsByData, which detects stars, keeps those with SNR above 10, measures
 * HFR and FWHM around each one, and takes medians.
 */
package org.torretix.sfits.loadedFile.stats;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;

import java.util.List;

import org.torretix.image.statsimple.MedianByHistCalc;
import org.torretix.sfits.experimental.Star;
import org.torretix.sfits.experimental.centroidAndHfrGemini.AstroMetricsCalc;
import org.torretix.sfits.experimental.centroidAndHfrGemini.FWHMResult;
import org.torretix.sfits.experimental.centroidAndHfrGemini.StarDetector;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;

public class StarMetricsCalc {
	public static StarMetrics getStarMetrics(ImageRawData imageRawData) {
		// Here the flip flag comes from the FITS header; the area variant takes it from the
		// caller.
		double[][] data = ArrayImageUtil.to2D(imageRawData.data, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, imageRawData.widthHeightDepth.depth >= 3 ? 1 : 0, imageRawData.fitsHeaderInfo.isArrayFlip());
		return getStarMetricsByData(data);
	}

	private static StarMetrics getStarMetricsByData(double[][] data) {
		List<Star> stars = StarDetector.findQualityStars(data, 15.0, 5);
		stars = stars.stream().filter(s -> s.snr > 10.0).toList();
		double[] hfrs = new double[stars.size()];
		// Each of the three arrays has one slot per kept star, so index stays in bounds and the
		// three length checks below always agree.
		double[] roundnesses = new double[stars.size()];
		double[] fwhms = new double[stars.size()];
		// The running minima and maxima set the histogram ranges for the medians; they stay
		// infinite only when no stars remain, a case the length checks skip.
		double minHFR = Double.POSITIVE_INFINITY, maxHFR = Double.NEGATIVE_INFINITY;
		double minRoundness = Double.POSITIVE_INFINITY, maxRoundness = Double.NEGATIVE_INFINITY;
		double minFWHM = Double.POSITIVE_INFINITY, maxFWHM = Double.NEGATIVE_INFINITY;
		int index = 0;
		for (Star star : stars) {
            double hfr = AstroMetricsCalc.calculateHFR(data, star.x, star.y, 20);
            hfrs[index] = hfr;
            FWHMResult fwhmResult = AstroMetricsCalc.calculateFWHM_XY(data, star.x, star.y, 20);
            double major = Math.max(fwhmResult.fwhmX, fwhmResult.fwhmY);
            double minor = Math.min(fwhmResult.fwhmX, fwhmResult.fwhmY);
            // Roundness is the minor/major ratio and fwhm is their geometric mean: fwhmX 4 and
            // fwhmY 2 give roundness 0.5 and fwhm about 2.83.
            double roundness = minor / major;
            roundnesses[index] = roundness;
            double fwhm = Math.sqrt(major * minor);
            fwhms[index] = fwhm;
            if (hfr < minHFR) minHFR = hfr;
            if (hfr > maxHFR) maxHFR = hfr;
            if (roundness < minRoundness) minRoundness = roundness;
            if (roundness > maxRoundness) maxRoundness = roundness;
            if (fwhm < minFWHM) minFWHM = fwhm;
            if (fwhm > maxFWHM) maxFWHM = fwhm;
            index++;
		}
		StarMetrics starMetrics = new StarMetrics();
		if (roundnesses.length > 0) {
			// The median is taken through a 1024-bin histogram that spans the observed minimum to
			// maximum.
			MedianByHistCalc.HistRes roundnessRes = MedianByHistCalc.computeForGivenRange(roundnesses, 1024, minRoundness, maxRoundness);
			starMetrics.setMedianRoundness(MedianByHistCalc.medianFromHistogram(roundnessRes));
		}
		if (hfrs.length > 0) {
			MedianByHistCalc.HistRes hfrRes = MedianByHistCalc.computeForGivenRange(hfrs, 1024, minHFR, maxHFR);
			starMetrics.setMedianHfr(MedianByHistCalc.medianFromHistogram(hfrRes));
		}
		// Set even when zero stars remain, unlike the medians.
		starMetrics.setStarCount(stars.size());
		if (fwhms.length > 0) {
			MedianByHistCalc.HistRes fwhmRes = MedianByHistCalc.computeForGivenRange(fwhms, 1024, minFWHM, maxFWHM);
			starMetrics.setMedianFwhm(MedianByHistCalc.medianFromHistogram(fwhmRes));
		}
		return starMetrics;
	}

	/**
	 * Cuts the roi out of one layer, then treats the cut-out as a single-layer image of the
	 * selectedArea size, which is why to2D gets layer index 0.
	 */
	public static StarMetrics getStarMetrics(ImageRawData imageRawData, RectangleDto selectedArea, boolean flip) {
		Roi roi = selectedArea.toRoi();
		double[] data = imageRawData.getData(imageRawData.widthHeightDepth.depth >= 3 ? 1 : 0);
		double[] areaData = ArrayImageUtil.getAreaData(data, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, roi.leftX, roi.topY, roi.width, roi.height, flip);
		double[][] data2d = ArrayImageUtil.to2D(areaData, selectedArea.getWidth(), selectedArea.getHeight(), 0);
		return getStarMetricsByData(data2d);
	}
}
