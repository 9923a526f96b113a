// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;

public class GeneralConnectionManager {
	public static GeneralConnectionManager getInstance() {
		return null;
	}

	public ConnectionManager getConnectionManager(User user) throws ResourceNotFoundException {
		throw new ResourceNotFoundException("no connections");
	}

	public ConnectionManager getSystemConnectionManager() {
		return null;
	}
}
