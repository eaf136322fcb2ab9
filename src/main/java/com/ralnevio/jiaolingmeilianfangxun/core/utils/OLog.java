/*
 * Forwards debug messages to Android's Log.d with the caller's tag unchanged.
 */
package com.ralnevio.jiaolingmeilianfangxun.core.utils;

import android.util.Log;

public class OLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
