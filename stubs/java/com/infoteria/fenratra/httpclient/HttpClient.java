// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/** Sends a request over java.net and returns a response for every status. */
public class HttpClient {
	static {
		// java.net would send a POST again when the server closes without a reply; the host sends once.
		System.setProperty("sun.net.http.retryPost", "false");
	}

	private int _timeout;
	private int _connectTimeout;

	public void setTimeout(int millis) { _timeout = millis; }
	public void setConnectTimeout(int millis) { _connectTimeout = millis; }

	public HttpResponse execute(HttpRequest req) throws IOException, HttpException {
		HttpURLConnection con = (HttpURLConnection) req._url.openConnection();
		try {
			con.setRequestMethod(req._method.name());
			con.setReadTimeout(_timeout);
			con.setConnectTimeout(_connectTimeout);
			for (HttpHeader h : req.getHeaders().list()) {
				con.addRequestProperty(h.getName(), h.getValue());
			}
			if (req._body != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(req._body);
				}
			}
			int status = con.getResponseCode();
			HttpHeaders headers = new HttpHeaders();
			for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
				if (e.getKey() != null) headers.addHeader(new HttpHeader(e.getKey(), e.getValue().get(0)));
			}
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] body = in == null ? null : in.readAllBytes();
			return new HttpResponse(status, headers, body);
		} catch (java.net.ProtocolException e) {
			throw new HttpException(e.getMessage(), e);
		} finally {
			con.disconnect();
		}
	}
}
