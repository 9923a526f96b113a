// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

public class HttpResponse {
	private final int _status;
	private final HttpHeaders _headers;
	private final byte[] _body;

	public HttpResponse(int status, HttpHeaders headers, byte[] body) {
		_status = status;
		_headers = headers;
		_body = body;
	}

	public int getStatusCode() { return _status; }
	public HttpHeaders getHeaders() { return _headers; }
	public byte[] getBody() { return _body; }
}
