// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection.oauth;

import com.infoteria.fenratra.connection.ConnectionEntry;

import java.util.List;
import java.util.Map;

/** A connection definition authorised by OAuth; its stored token is the property accessToken. */
public class OAuthConnectionEntryBase extends ConnectionEntry {
	public OAuthConnectionEntryBase(String name, boolean userDefined, List<String> users, Map<String, String> properties) {
		super(name, userDefined, users, properties);
	}
}
