// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

import java.net.URL;

public class HttpRequest {
	final HttpMethod _method;
	final URL _url;
	private final HttpHeaders _headers = new HttpHeaders();
	byte[] _body;

	public HttpRequest(HttpMethod method, URL url) {
		_method = method;
		_url = url;
	}

	public HttpHeaders getHeaders() { return _headers; }

	public void setBody(byte[] body) { _body = body; }

	/** The stand-in never retries, so the count is not kept. */
	public void setApacheRetryCount(int n) {
	}
}
