// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import java.util.List;
import java.util.Map;

/** An RDB connection definition: properties url, user, password, driver, databaseType, useSchemata. */
public class RDBConnectionEntry extends ConnectionEntry {
	public RDBConnectionEntry(String name, boolean userDefined, List<String> users, Map<String, String> properties) {
		super(name, userDefined, users, properties);
	}

	/** The database type, e.g. PostgreSQL. */
	public String getType() { return getValue("databaseType"); }
	public String getDriver() { return getValue("driver"); }
	public String getUserName() { return getValue("user"); }
	public String getUseSchemata() { return getValue("useSchemata"); }
}
