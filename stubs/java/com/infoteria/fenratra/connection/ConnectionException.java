// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}
}
