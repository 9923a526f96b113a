// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

import java.util.ArrayList;
import java.util.List;

/** The headers of a request or a response; names are matched without regard to case. */
public class HttpHeaders {
	private final List<HttpHeader> _headers = new ArrayList<>();

	public void addHeader(HttpHeader h) {
		_headers.add(h);
	}

	public HttpHeader getHeader(String name) {
		for (HttpHeader h : _headers) {
			if (h.getName().equalsIgnoreCase(name)) return h;
		}
		return null;
	}

	List<HttpHeader> list() {
		return _headers;
	}
}
