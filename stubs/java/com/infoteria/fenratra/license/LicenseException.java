// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.license;

public class LicenseException extends Exception {
	public LicenseException(String message) {
		super(message);
	}
}
