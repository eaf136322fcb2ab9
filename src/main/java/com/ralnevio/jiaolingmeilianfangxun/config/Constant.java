package com.ralnevio.jiaolingmeilianfangxun.config;

public class Constant {

	public static class TypeLable {
		/** 积分 */
		public static final String a = "积分";
	}
}
