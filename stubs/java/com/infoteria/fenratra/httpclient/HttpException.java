// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.httpclient;

/** A protocol failure; unrelated to IOException, as in the host. */
public class HttpException extends Exception {
	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
