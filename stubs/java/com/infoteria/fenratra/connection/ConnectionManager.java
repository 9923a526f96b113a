// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

public abstract class ConnectionManager {
	public abstract String[] getSupportConnectionTypes();
	public abstract ConnectionEntry[] getConnectionList(String type);
	public abstract ConnectionEntry getEntry(String type, String name);
	public abstract Connection getConnection(String type, String name) throws ConnectionException;
	public abstract void clearPool();
}
