/*
 * Groups fixed label strings in nested classes, for use elsewhere by name.
 */
package com.ralnevio.jiaolingmeilianfangxun.config;

public class Constant {

	public static class TypeLable {
		/** 积分 */
		public static final String POINTS = "积分";
	}
}
