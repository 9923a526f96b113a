// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.file;

public final class EncodingUtil {
	private EncodingUtil() {}

	public static String detectUTF(byte[] head) {
		return null;
	}
}
