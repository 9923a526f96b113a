// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import java.util.Arrays;

/** Leaves out the server's own internal connections: those with the property internal=true. */
public final class FenratraInternalConnectionFilter {
	private FenratraInternalConnectionFilter() {}

	public static ConnectionEntry[] filterOutFromArray(ConnectionEntry[] entries) {
		return Arrays.stream(entries).filter(e -> !"true".equals(e.getValue("internal"))).toArray(ConnectionEntry[]::new);
	}
}
