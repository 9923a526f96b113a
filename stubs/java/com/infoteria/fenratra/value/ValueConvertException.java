// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.value;

public class ValueConvertException extends Exception {
	public ValueConvertException(String message) {
		super(message);
	}
}
