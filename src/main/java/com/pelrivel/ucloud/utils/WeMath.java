/*
 * Converts loosely formatted strings to booleans, ints and doubles, giving a default rather than
 * an error for null or empty input. It also formats doubles to a fixed number of decimals in the
 * English locale. All methods are static and independent.
 */
package com.pelrivel.ucloud.utils;

import java.util.Locale;
import java.util.Random;

/**
 * Comment: Math的封装  
 */
public class WeMath {
	/**
	 * 随机数
	 * @param from 从
	 * @param to 到
	 * @return
	 */
	public static int Random(int from, int to) {
		// Both ends are included: (1, 6) calls nextInt(6) for 0..5, plus 1 gives 1..6. When to is
		// below from, the bound is zero or negative and nextInt throws.
		Random rand = new Random();
		return rand.nextInt(to - from + 1) + from;
	}

	/**
	 *返回bool值
	 *@param str 字符串
	 */
	public static boolean BooleanValue(String str) {
		boolean value = false;

		if (str != null) {
			str = str.trim().toLowerCase(Locale.ENGLISH);
			// Only "true" or "1", after trimming and in any case, count; "yes", "2" and null all
			// give false.
			value = (str.equals("true") || str.equals("1"));
		}

		return value;
	}// BooleanValue
	
	/**
	 * 返回bool字串
	 */
	public static String BooleanStr(boolean b) {
		return b ? "true" : "false";
	}// BooleanStr
	
	/**
	 *返回整数
	 *@param str 字符串
	 */
	public static int IntegerValue(String str) {
		int value = 0;

		if (str != null) {
			String tmp = null;
			if (str.trim().startsWith("-")) {
				// A sign counts only when it leads, then every non-digit is dropped, so "12.7"
				// gives 127 and "a1b2" gives 12.
				tmp = "-" + str.trim().replaceAll("[^\\d]", "");
			} else {
				tmp = str.trim().replaceAll("[^\\d]", "");
			}

			// "true" is read before the digits are taken: stripped, it is empty
			if (str.trim().toLowerCase(Locale.ENGLISH).equals("true")) {
				tmp = "1";
			} else if (tmp.equals("") || tmp.equals("-"))// 不支持空字符串
			{
				tmp = "0";
			}

			// Too many digits still throw here, e.g. "99999999999" overflows int.
			value = Integer.parseInt(tmp);
		}

		return value;
	}// IntegerValue
	
	/**
	 *返回浮点数
	 *@param str 字符串
	 */
	public static double DoubleValue(String str) {
		double value = 0.0;

		if (str != null) {
			try {
				// [\\d\\.\\-]
				// \\d：数字
				// \\.：小数点号
				// \\-：中划线号
				String tmp = str.replaceAll("[^\\d\\.\\-]", "");
				if (tmp.equals("")) {
					tmp = "0.0";
				}
				value = Double.parseDouble(tmp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}// try
		}
		return value;
	}// DoubleValue
	
	/**
	 *保留一位小数
	 *@param value（例如：13.54345返回13.5）
	 */
	public static String FormatDouble1(double value) {
		// Locale.ENGLISH keeps a dot as the decimal mark whatever the device locale.
		return String.format(Locale.ENGLISH, "%.1f", value);
	}// FormatDouble1

	/**
	 *保留两位小数
	 *@param value（例如：13.54345返回13.54）
	 */
	public static String FormatDouble2(double value) {
		return String.format(Locale.ENGLISH, "%.2f", value);
	}// FormatDouble2

	/**
	 *保留三位小数
	 *@param value（例如：13.54345返回13.543）
	 */
	public static String FormatDouble3(double value) {
		return String.format(Locale.ENGLISH, "%.3f", value);
	}// FormatDouble3
	
	
}//class
