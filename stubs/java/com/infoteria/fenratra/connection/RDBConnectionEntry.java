// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

public abstract class RDBConnectionEntry extends ConnectionEntry {
	public abstract String getType();
	public abstract String getDriver();
	public abstract String getUserName();
	public abstract String getUseSchemata();
}
