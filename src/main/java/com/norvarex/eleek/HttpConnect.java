/*
 * Runs one HTTP request on a new background thread per connect call and reports completion through
 * HttpRespond. The worker stores either the response body or an error string in fields. It then
 * always calls respond with status 100, so callers read getError and getReciveByte inside that
 * callback. That callback runs on the worker thread, not the UI thread.
 */
package com.norvarex.eleek;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

// 在后台线程发出 HTTP 请求，结束后以状态 100 回调
public class HttpConnect {
	private final URL url;
	private final HttpRespond respond;
	private final Object connId;
	private String error;
	private byte[] reciveByte;

	public HttpConnect(URL url, HttpRespond respond, Object connId) {
		this.url = url;
		this.respond = respond;
		this.connId = connId;
	}

	// mode 1 为 GET（应用只用此方式，body 与 type 均为 null）
	public void connect(final Hashtable<String, String> heads, byte[] body, int mode, String type, boolean b) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// heads must not be null. An empty table sends no extra headers.
					for (Map.Entry<String, String> head : heads.entrySet())
						conn.setRequestProperty(head.getKey(), head.getValue());
					int status = conn.getResponseCode();
					// Any status outside 200–299, e.g. 404, becomes the error HTTP 404 and no body
					// is read.
					if (status < 200 || status >= 300) {
						error = "HTTP " + status;
					} else {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) != -1)
							out.write(buf, 0, n);
						in.close();
						reciveByte = out.toByteArray();
					}
					conn.disconnect();
				} catch (Exception e) {
					error = e.toString();
				}
				respond.respond(HttpConnect.this, connId, 100);
			}
		}.start();
	}

	// 无错误时为 null
	public String getError() {
		return error;
	}

	public byte[] getReciveByte() {
		return reciveByte;
	}
}
