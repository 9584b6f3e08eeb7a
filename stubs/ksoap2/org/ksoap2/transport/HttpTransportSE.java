// 代替 ksoap2 库 (org.ksoap2) 的最小实现：只含本应用用到的成员。
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	// HTTP 错误、SOAP Fault 或连接失败时抛出 IOException
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] data = envelope.write();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			String type = "application/soap+xml; charset=utf-8";
			if (soapAction != null)
				type += "; action=\"" + soapAction + "\"";
			conn.setRequestProperty("Content-Type", type);
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300)
				throw new IOException("HTTP " + status);
			InputStream in = conn.getInputStream();
			try {
				envelope.parse(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
