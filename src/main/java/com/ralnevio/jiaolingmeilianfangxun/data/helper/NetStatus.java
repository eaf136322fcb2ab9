/*
 * Holds one decoded reply: the info string and the data object converted to the class the caller
 * asked for.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.helper;

public class NetStatus {

	public String info;
	public Object object;
}
