/*
 * Null-safe emptiness check: null and "" give true, while " " gives false.
 */
package com.ralnevio.jiaolingmeilianfangxun.core.utils;

public class StringUtils {

	/** 是否为空 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
