// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.file;

public final class EncodingUtil {
	private EncodingUtil() {}

	/** The charset named by a byte order mark at the start of head, or null when there is none. */
	public static String detectUTF(byte[] head) {
		if (startsWith(head, 0xEF, 0xBB, 0xBF)) return "UTF-8";
		if (startsWith(head, 0xFE, 0xFF)) return "UTF-16BE";
		if (startsWith(head, 0xFF, 0xFE)) return "UTF-16LE";
		return null;
	}

	private static boolean startsWith(byte[] head, int... bom) {
		if (head == null || head.length < bom.length) return false;
		for (int i = 0; i < bom.length; i++) {
			if ((head[i] & 0xFF) != bom[i]) return false;
		}
		return true;
	}
}
