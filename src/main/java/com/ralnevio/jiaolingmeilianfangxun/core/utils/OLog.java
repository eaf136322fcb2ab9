package com.ralnevio.jiaolingmeilianfangxun.core.utils;

import android.util.Log;

public class OLog {

	public static void c(String tag, String msg) {
		Log.d(tag, msg);
	}
}
