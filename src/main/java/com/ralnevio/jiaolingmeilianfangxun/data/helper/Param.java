/*
 * Builds the element that HttpHelper.send places in the SOAP Body: getParams wraps the children
 * added so far, in call order, in an element named by method.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.helper;

import android.text.TextUtils;

/**
 * 一次 SOAP 调用的方法名和按顺序的参数
 */
public class Param {

	private final String method;
	private final StringBuilder params = new StringBuilder();

	public Param(String method) {
		this.method = method;
	}

	public void add(String name, String value) {
		// Only the value is escaped, e.g. a&b becomes a&amp;b; the name goes in as given.
		params.append('<').append(name).append('>').append(TextUtils.htmlEncode(value)).append("</").append(name).append('>');
	}

	/** SOAP Body 里的调用元素 */
	public String getParams() {
		return "<" + method + " xmlns=\"http://tempuri.org/\">" + params + "</" + method + ">";
	}
}
