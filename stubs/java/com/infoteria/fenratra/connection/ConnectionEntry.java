// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.security.aac.User;

import java.util.List;
import java.util.Map;

/** One connection definition: its name, who may use it and its properties. */
public class ConnectionEntry {
	private final String _name;
	private final boolean _userDefined;
	private final List<String> _users;
	private final Map<String, String> _properties;

	/** users null means every user may use the connection. */
	public ConnectionEntry(String name, boolean userDefined, List<String> users, Map<String, String> properties) {
		_name = name;
		_userDefined = userDefined;
		_users = users;
		_properties = properties != null ? properties : Map.of();
	}

	public String getName() { return _name; }
	public boolean isUserDefined() { return _userDefined; }

	public boolean canUse(User user) {
		return _users == null || _users.contains(user.getCanonicalName());
	}

	/** The property's text, or null when unset. */
	public String getValue(String property) {
		return _properties.get(property);
	}
}
