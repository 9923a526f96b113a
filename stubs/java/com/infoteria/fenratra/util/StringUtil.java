// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util;

public final class StringUtil {
	private StringUtil() {}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}
}
