// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.iframework.res.ResourceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The connection definitions one manager holds, by connection type. */
public class ConnectionManager {
	private final Map<String, List<ConnectionEntry>> _entries;

	public ConnectionManager(LinkedHashMap<String, List<ConnectionEntry>> entries) {
		_entries = entries;
	}

	public String[] getSupportConnectionTypes() {
		return _entries.keySet().toArray(new String[0]);
	}

	public ConnectionEntry[] getConnectionList(String type) {
		return _entries.getOrDefault(type, List.of()).toArray(new ConnectionEntry[0]);
	}

	/** The definition of that type and name, or null. */
	public ConnectionEntry getEntry(String type, String name) {
		for (ConnectionEntry e : _entries.getOrDefault(type, List.of())) {
			if (e.getName().equals(name)) return e;
		}
		return null;
	}

	public Connection getConnection(String type, String name) throws ConnectionException {
		ConnectionEntry entry = getEntry(type, name);
		if (entry == null) throw new ConnectionException("no " + type + " named " + name);
		return switch (type) {
			case "RDBConnection" -> new RDBConnection((RDBConnectionEntry) entry);
			case "KintoneConnection" -> new Connection(entry,
					new MetadataProvider(ResourceManager.home("data/" + entry.getValue("appsFile"))));
			default -> new Connection(entry, null);
		};
	}

	/** Nothing is pooled here. */
	public void clearPool() {}
}
