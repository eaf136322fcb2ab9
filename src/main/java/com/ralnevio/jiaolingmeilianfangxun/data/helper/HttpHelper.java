/*
 * Runs a SOAP call off the main thread and reports the outcome to a Handler: Param builds the body
 * element, send wraps it in an envelope, posts it to the server's /service path, takes the first
 * non-blank text node of the reply and decodes it as JSON into a NetStatus. HttpConfig.server is
 * read when the thread runs, so a changed address applies to later calls.
 */
package com.ralnevio.jiaolingmeilianfangxun.data.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevio.jiaolingmeilianfangxun.core.http.HttpConfig;
import com.ralnevio.jiaolingmeilianfangxun.core.utils.OLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	/**
	 * 后台发出 SOAP 1.1 请求, 把回应 {"info", "data"} 作为 NetStatus 以 what 1 交给 handler, 没有回应时 what 2.
	 * tag, cacheKey, showDialog, isList 在这里不起作用.
	 */
	public static void send(Object tag, Context context, String cacheKey, HttpConfig.RequestMode mode, boolean showDialog, final String params,
			final Class<?> clazz, boolean isList, final int requestCode, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// The message starts as the failure case, what 2, so any exception below still
				// sends it; arg1 echoes requestCode so one handler can tell calls apart.
				Message msg = handler.obtainMessage(2);
				msg.arg1 = requestCode;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.server + "/service").openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					conn.setRequestProperty("SOAPAction", "\"\"");
					OutputStream out = conn.getOutputStream();
					out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
							+ params + "</soap:Body></soap:Envelope>").getBytes("UTF-8"));
					out.close();
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(conn.getInputStream(), "UTF-8");
					int event;
					// Skips tags and whitespace-only text up to the first real text, which holds
					// the JSON. If the document ends first, getText gives null and parsing throws,
					// so the handler gets what 2.
					while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.TEXT || parser.isWhitespace())) {
					}
					JsonObject json = JsonParser.parseString(parser.getText()).getAsJsonObject();
					NetStatus netStatus = new NetStatus();
					// A reply without info makes get return null and this line throw, again ending
					// as what 2; a missing data field gives a null object while what still becomes
					// 1.
					netStatus.info = json.get("info").getAsString();
					netStatus.object = new Gson().fromJson(json.get("data"), clazz);
					msg.what = 1;
					msg.obj = netStatus;
				} catch (Exception e) {
					OLog.d("HttpHelper", e.toString());
				}
				// Sent on both paths; handleMessage then runs on the thread of the handler's
				// looper.
				handler.sendMessage(msg);
			}
		}.start();
	}
}
