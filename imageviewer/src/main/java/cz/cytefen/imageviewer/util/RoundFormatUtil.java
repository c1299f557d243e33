/*
 * Static helpers that turn numbers into text: fixed-decimal formatting through DecimalFormat
 * patterns, nearest-integer text, and rounding to a count of significant digits. main prints one
 * sample.
 */
package cz.cytefen.imageviewer.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class RoundFormatUtil {

	public static String doubleToString2Decimals(double value) {
		// The decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(value);
	}

	public static String doubleToString4Decimals(double value) {
		DecimalFormat df = new DecimalFormat("0.0000");
		return df.format(value);
	}

	public static String doubleToString5Decimals(double value) {
		DecimalFormat df = new DecimalFormat("0.00000");
		return df.format(value);
	}

	public static String doubleToStringInt(double value) {
		return String.valueOf(Math.round(value));
	}

	/**
	 * If the integer part already has at least significantDigits digits, the value is truncated
	 * toward zero rather than rounded: 12345.9 with 3 gives "12345". Otherwise the exact double is
	 * rounded half-up, e.g. 0.00123456789 with 5 gives "0.0012346".
	 */
	public static String roundToSignificant(double num, int significantDigits) {
		if (num == 0)
			return "0";
		long integerPart = (long) Math.floor(Math.abs(num));
		int intDigits = String.valueOf(integerPart).length();

		if (intDigits >= significantDigits) {
			return String.valueOf((long) num);
		}
		BigDecimal bd = new BigDecimal(num);
		bd = bd.round(new MathContext(significantDigits, RoundingMode.HALF_UP));
		return bd.toPlainString();
	}

	public static void main(String[] args) {
		System.out.println(roundToSignificant(0.00123456789, 5));
	}

}
