// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The select-list items of a SELECT statement: the text between SELECT and its FROM (or the end), split at the
 * commas outside parentheses and quotes. A statement that is not a SELECT has none.
 */
public class SelectTokenizer {
	private final Iterator<String> _items;

	public SelectTokenizer(String sql) {
		List<String> items = new ArrayList<>();
		String s = sql.strip();
		if (s.regionMatches(true, 0, "SELECT", 0, 6) && (s.length() == 6 || !Character.isLetterOrDigit(s.charAt(6)))) {
			int depth = 0;
			char quote = 0;
			int start = 6;
			int i = 6;
			for (; i < s.length(); i++) {
				char c = s.charAt(i);
				if (quote != 0) {
					if (c == quote) quote = 0;
				} else if (c == '\'' || c == '"') {
					quote = c;
				} else if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				} else if (depth == 0 && c == ',') {
					items.add(s.substring(start, i));
					start = i + 1;
				} else if (depth == 0 && isKeyword(s, i, "FROM")) {
					break;
				}
			}
			items.add(s.substring(start, i));
			items.replaceAll(String::strip);
			items.removeIf(String::isEmpty);
		}
		_items = items.iterator();
	}

	private static boolean isKeyword(String s, int i, String word) {
		int end = i + word.length();
		return s.regionMatches(true, i, word, 0, word.length())
				&& !Character.isLetterOrDigit(s.charAt(i - 1)) && s.charAt(i - 1) != '_'
				&& (end == s.length() || !Character.isLetterOrDigit(s.charAt(end)) && s.charAt(end) != '_');
	}

	public boolean hasNext() { return _items.hasNext(); }
	public String next() { return _items.next(); }
}
