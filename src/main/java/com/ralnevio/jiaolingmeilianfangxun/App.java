/*
 * At startup, hands the application context to ViewInject, so toasts shown later always have a
 * context to use.
 */
package com.ralnevio.jiaolingmeilianfangxun;

import android.app.Application;

import com.ralnevio.jiaolingmeilianfangxun.core.ui.ViewInject;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ViewInject.create(this);
	}
}
