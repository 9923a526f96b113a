// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

public enum HttpMethod {
	GET, POST
}
