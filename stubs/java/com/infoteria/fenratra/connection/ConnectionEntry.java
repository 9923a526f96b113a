// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.security.aac.User;

public abstract class ConnectionEntry {
	public abstract String getName();
	public abstract boolean isUserDefined();
	public abstract boolean canUse(User user);
	public abstract String getValue(String property);
}
