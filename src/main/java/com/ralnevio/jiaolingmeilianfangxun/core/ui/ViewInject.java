/*
 * Keeps one static context for toast, so create must run before any toast call; App calls it at
 * startup with the application context.
 */
package com.ralnevio.jiaolingmeilianfangxun.core.ui;

import android.content.Context;
import android.widget.Toast;

public class ViewInject {

	private static Context context;

	public static void create(Context context) {
		ViewInject.context = context;
	}

	public static void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
