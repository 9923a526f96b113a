package com.fenratra.ai.util;

/**
	Small text helpers shared across the ai package.
*/
public final class AiText {
	private static final int MAX_ERROR_MESSAGE_CHARS = 1024;

	private AiText() {}

	/** @return {@code s} cut to {@link #MAX_ERROR_MESSAGE_CHARS} characters plus "...", or "" for null */
	public static String truncate(final String s) {
		if (s == null) {
			return "";
		}
		// A string of exactly 1024 characters stays unchanged; a longer one becomes 1027
		// characters, 1024 plus "...".
		return s.length() <= MAX_ERROR_MESSAGE_CHARS ?
			s :
			s.substring(0, MAX_ERROR_MESSAGE_CHARS) + "...";
	}
}
