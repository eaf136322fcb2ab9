package com.ralnevio.jiaolingmeilianfangxun.core.utils;

public class StringUtils {

	/** 是否为空 */
	public static boolean e(String s) {
		return s == null || s.length() == 0;
	}
}
