// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.connection.oauth.OAuthConnectionEntryBase;
import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the connection definitions of the host home on every call: conf/connections.json (system) and
 * users/&lt;name&gt;/connections.json (the user's own), each a JSON array of {type, name, users?, properties}.
 */
public class GeneralConnectionManager {
	private static final GeneralConnectionManager INSTANCE = new GeneralConnectionManager();

	private record Definition(String type, String name, List<String> users, Map<String, String> properties) {}

	public static GeneralConnectionManager getInstance() {
		return INSTANCE;
	}

	/** The user's manager: the system connections and the user's own. */
	public ConnectionManager getConnectionManager(User user) throws ResourceNotFoundException {
		File file = ResourceManager.home("users/" + user.getCanonicalName() + "/connections.json");
		if (!file.isFile()) throw new ResourceNotFoundException("no connections for user " + user.getCanonicalName());
		LinkedHashMap<String, List<ConnectionEntry>> entries = new LinkedHashMap<>();
		read(ResourceManager.home("conf/connections.json"), false, entries);
		read(file, true, entries);
		return new ConnectionManager(entries);
	}

	public ConnectionManager getSystemConnectionManager() {
		LinkedHashMap<String, List<ConnectionEntry>> entries = new LinkedHashMap<>();
		read(ResourceManager.home("conf/connections.json"), false, entries);
		return new ConnectionManager(entries);
	}

	private static void read(File file, boolean userDefined, Map<String, List<ConnectionEntry>> into) {
		if (!file.isFile()) return;
		Definition[] defs;
		try {
			defs = JsonUtil.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), Definition[].class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Definition d : defs) {
			ConnectionEntry entry = switch (d.type()) {
				case "RDBConnection" -> new RDBConnectionEntry(d.name(), userDefined, d.users(), d.properties());
				case "GoogleSheetsConnection" -> new OAuthConnectionEntryBase(d.name(), userDefined, d.users(), d.properties());
				default -> new ConnectionEntry(d.name(), userDefined, d.users(), d.properties());
			};
			into.computeIfAbsent(d.type(), t -> new ArrayList<>()).add(entry);
		}
	}
}
