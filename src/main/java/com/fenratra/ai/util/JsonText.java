package com.fenratra.ai.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
	Finds a JSON object inside model output that may carry prose or code fences around it.
*/
public final class JsonText {

	private JsonText() {}

	/**
	 * @return the first balanced {...} in {@code text} whose top level has {@code requiredKey};
	 *         the trimmed text when there is none, so that the caller's parse fails
	 */
	public static String extractJsonObject(final String text, final String requiredKey) {
		if (text == null) {
			return null;
		}
		for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
			final int end = balancedEnd(text, start);
			if (end < 0) {
				continue;
			}
			final String candidate = text.substring(start, end + 1);
			if (hasTopLevelKey(candidate, requiredKey)) {
				return candidate;
			}
		}
		return text.trim();
	}

	/** @return the index of the brace closing the one at {@code start}, skipping string literals, or -1 */
	private static int balancedEnd(final String text, final int start) {
		int depth = 0;
		boolean inString = false;
		for (int i = start; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	private static boolean hasTopLevelKey(final String json, final String key) {
		try {
			final JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			return obj.has(key);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
