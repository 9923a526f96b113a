// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.license;

public final class ALM {
	private ALM() {}

	/** The licence is read afresh on every call here, so there is nothing to reload. */
	public static void reloadIfUpdated() {
	}
}
