// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

public class SelectTokenizer {
	public SelectTokenizer(String sql) {}
	public boolean hasNext() { return false; }
	public String next() { return null; }
}
