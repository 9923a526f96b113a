// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.license;

/** No licence key validates against this stand-in: every key is refused. */
public class LicenseKey {
	public LicenseKey(String key) throws LicenseException {
		throw new LicenseException("invalid license key");
	}
}
