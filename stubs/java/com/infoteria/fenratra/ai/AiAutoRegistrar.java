// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.ai;

/** Hook through which the host registers the AI subscription automatically. */
public interface AiAutoRegistrar {
	boolean ensureRegistered() throws Exception;
}
