// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.security.aac;

public class User {
	private final String _name;
	private final String _homeDirectory;

	public User(String name, String homeDirectory) {
		_name = name;
		_homeDirectory = homeDirectory;
	}

	public String getCanonicalName() { return _name; }
	public String getHomeDirectory() { return _homeDirectory; }
}
