// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

public class HttpHeader {
	private final String _name;
	private final String _value;

	public HttpHeader(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() { return _name; }
	public String getValue() { return _value; }
}
