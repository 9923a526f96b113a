// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection.oauth;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.infoteria.fenratra.connection.ConnectionException;
import com.infoteria.fenratra.util.StringUtil;

public final class OAuthUtil {
	private OAuthUtil() {}

	/** The credential carrying the entry's stored access token, or null when the connection holds none. */
	public static Credential loadCredential(OAuthConnectionEntryBase entry, boolean refresh) throws ConnectionException {
		String token = entry.getValue("accessToken");
		if (StringUtil.isEmpty(token)) return null;
		return new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token);
	}
}
