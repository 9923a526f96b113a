// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.iframework.res;

import java.io.IOException;

public class ResourceNotFoundException extends IOException {
	public ResourceNotFoundException(String message) {
		super(message);
	}
}
