// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.network;

import com.infoteria.fenratra.httpclient.HttpClient;

public final class HttpClientFactory {
	private HttpClientFactory() {}

	/** A new client; java.net handles http and https alike. */
	public static HttpClient createHttpClient(boolean forSSL) {
		return new HttpClient();
	}
}
