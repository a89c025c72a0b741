/*
 * Null-tolerant helpers for BigDecimal conversion, sign checks, rounding and formatting; most map
 * null input to zero, false or an empty string.
 */
package kd.imc.irew.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * BigDecimal工具
 * 
 */
public class BigDecimalUtil {

	public static final BigDecimal ZERO = new BigDecimal(0);

	/**
	 * Null, an empty string or unparsable text all give zero, and surrounding whitespace is
	 * trimmed; " 12.5 " gives 12.5 and "abc" gives 0.
	 */
	public static BigDecimal transDecimal(Object val) {
		if (null == val || "".equals(val)) {
			return BigDecimal.ZERO;
		}
		if (val instanceof BigDecimal) {
			return (BigDecimal) val;
		}
		try {
			return new BigDecimal(String.valueOf(val).trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	public static String format(BigDecimal val, String format) {
		if (val == null) {
			return "";
		}
		DecimalFormat decimalFormat = new DecimalFormat(format);
		return decimalFormat.format(val);
	}

	/**
	 * Two decimals without grouping, using DecimalFormat's default half-even rounding; 1234.5
	 * gives "1234.50" and 0.125 gives "0.12".
	 */
	public static String format(BigDecimal val) {
		if (val == null) {
			return "";
		}
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");
		return decimalFormat.format(val);
	}

	/**
	 * Null is treated as zero, so the result is never null.
	 */
	public static BigDecimal abs(BigDecimal val) {
		if (val == null) {
			val = ZERO;
		}
		return val.abs();
	}

	/**
	 * 减法
	 *
	 * @param val1
	 * @param val2
	 * @return
	 */
	public static BigDecimal subtract(BigDecimal val1, BigDecimal val2) {
		// Unlike abs, null is rejected here rather than treated as zero.
		if (null == val1 || null == val2) {
			throw new NullPointerException(
					ResManager.loadKDString("进行计算的金额不能为null!", "BigDecimalUtil_0", "imc-irew-common"));
		}
		return val1.subtract(val2);
	}

	/***
	 * 是否大于0
	 * @param val
	 * @return
	 */
	public static boolean greaterZero(BigDecimal val) {
		if (null == val) {
			return false;
		}
		return val.compareTo(ZERO) > 0;
	}

	/***
	 * 是否小于0
	 * @param val
	 * @return
	 */
	public static boolean lessZero(BigDecimal val) {
		if (null == val) {
			return false;
		}
		return val.compareTo(ZERO) < 0;
	}

	/**
	 * Rounds half-up to scale places; ("2.345", 2) gives "2.35". Null or non-numeric text gives
	 * "".
	 */
	public static String transToPoint(String val, int scale) {
		if (!isNumber(val)) {
			return "";
		}
		return new BigDecimal(val).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * Null makes the BigDecimal constructor throw, which is caught, so null counts as not a
	 * number.
	 */
	public static boolean isNumber(String number) {
		try {
			new BigDecimal(number);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds thousands grouping; 1234567.8 gives "1,234,567.80".
	 */
	public static String decimalFormat(BigDecimal value) {
		if (null != value) {
			DecimalFormat decimalFormat = new DecimalFormat("##,##0.00");
			return decimalFormat.format(value);
		}
		return "";
	}
}
