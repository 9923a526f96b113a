// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection.oauth;

import com.google.api.client.auth.oauth2.Credential;
import com.infoteria.fenratra.connection.ConnectionException;

public final class OAuthUtil {
	private OAuthUtil() {}

	public static Credential loadCredential(OAuthConnectionEntryBase entry, boolean refresh) throws ConnectionException {
		throw new ConnectionException("not implemented");
	}
}
