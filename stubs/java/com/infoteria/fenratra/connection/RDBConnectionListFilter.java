// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import java.util.Arrays;

/** Leaves out the RDB connections not to be listed: those with the property listed=false. */
public final class RDBConnectionListFilter {
	private RDBConnectionListFilter() {}

	public static ConnectionEntry[] filterOutFromArray(ConnectionEntry[] entries) {
		return Arrays.stream(entries).filter(e -> !"false".equals(e.getValue("listed"))).toArray(ConnectionEntry[]::new);
	}
}
