/*
 * Null-safe string checks: text that is not blank, optionally signed whole numbers, and optionally
 * signed decimals without an exponent.
 */
package com.ai.aif.log4x.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	public static boolean isNotBlank(String str) {
		return str != null && !str.trim().isEmpty();
	}

	public static boolean isInteger(String str) {
		return str != null && str.matches("-?\\d+");
	}

	/**
	 * 十进制数，如 "0.25"；"1/10" 不是
	 */
	public static boolean isFloat(String str) {
		return str != null && str.matches("-?\\d+(\\.\\d+)?");
	}
}
