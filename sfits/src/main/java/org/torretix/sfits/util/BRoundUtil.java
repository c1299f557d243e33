/*
 * Number formatting for the program's labels: fixed decimals, significant digits (through
 * RoundFormatUtil) and bin ranges whose two ends stay distinguishable.
 */
package org.torretix.sfits.util;

import cz.cytefen.imageviewer.util.RoundFormatUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BRoundUtil {

	public static String doubleToString1Decimal(Double value) {
		return round(value, 1);
	}

	public static String doubleToString3Decimal(double value) {
		return String.format(java.util.Locale.ENGLISH, "%.3f", value);
	}

	public static String round1(double value) {
		return round(value, 1);
	}

	/**
	 * Half-up to the given decimals, trailing zeros dropped: 2.349 with 2 gives "2.35", 2.5 with 2
	 * gives "2.5". NaN and infinities are written as they are.
	 */
	public static String round(double value, int decimals) {
		if (!Double.isFinite(value)) {
			return String.valueOf(value);
		}
		BigDecimal bd = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
		return bd.scale() < 0 ? bd.setScale(0).toPlainString() : bd.toPlainString();
	}

	public static String roundToSignificant(double value, int significantDigits) {
		if (!Double.isFinite(value)) {
			return String.valueOf(value);
		}
		return RoundFormatUtil.roundToSignificant(value, significantDigits);
	}

	/**
	 * Formats "from - to" with the fewest significant digits, from minDigits up to maxDigits, that
	 * keep the two ends different; each end has at most maxDecimals decimals.
	 */
	public static String roundToRangeSignificant(Double from, Double to, int minDigits, int maxDigits, int maxDecimals) {
		String fromText = "";
		String toText = "";
		for (int digits = minDigits; digits <= maxDigits; digits++) {
			fromText = limitDecimals(from, digits, maxDecimals);
			toText = limitDecimals(to, digits, maxDecimals);
			if (!fromText.equals(toText)) {
				break;
			}
		}
		return fromText + " - " + toText;
	}

	private static String limitDecimals(Double value, int digits, int maxDecimals) {
		if (value == null) {
			return "";
		}
		String text = roundToSignificant(value, digits);
		int dot = text.indexOf('.');
		return dot >= 0 && text.length() - dot - 1 > maxDecimals ? round(value, maxDecimals) : text;
	}
}
