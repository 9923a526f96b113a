// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.license;

import com.infoteria.fenratra.iframework.res.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

public final class LicenseUtil {
	private LicenseUtil() {}

	/** The key in the host home's conf/license.key, or null when there is none. */
	public static String readLicenseKey() {
		File file = ResourceManager.home("conf/license.key");
		if (!file.isFile()) return null;
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static Date getLicenseExpiryDate() {
		return null;
	}
}
