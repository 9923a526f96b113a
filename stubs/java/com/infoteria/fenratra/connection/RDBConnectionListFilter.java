// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

public final class RDBConnectionListFilter {
	private RDBConnectionListFilter() {}

	public static ConnectionEntry[] filterOutFromArray(ConnectionEntry[] entries) {
		return entries;
	}
}
