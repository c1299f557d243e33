/*
 * Number formatting for the statistics tables: up to eight decimals, or one.
 */
package org.torretix.sfits.info.util;

import org.torretix.sfits.util.BRoundUtil;

public class RoundUtil {
	/**
	 * Empty text for null.
	 */
	public static String rn8(Double value) {
		return value == null ? "" : BRoundUtil.round(value, 8);
	}

	public static String round1(double value) {
		return BRoundUtil.round(value, 1);
	}
}
