/*
 * Holds the base address that HttpHelper and UploadImgTask extend with a path; the tests reassign
 * it to a local port.
 */
package com.ralnevio.jiaolingmeilianfangxun.core.http;

public class HttpConfig {

	/** 论坛服务器地址 */
	public static String server = "http://127.0.0.1:8080";

	public enum RequestMode {
		SOAP
	}
}
