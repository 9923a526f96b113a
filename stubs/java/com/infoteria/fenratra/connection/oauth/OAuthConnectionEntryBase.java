// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection.oauth;

import com.infoteria.fenratra.connection.ConnectionEntry;

public abstract class OAuthConnectionEntryBase extends ConnectionEntry {
}
