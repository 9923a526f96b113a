// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

public abstract class Connection {
	public abstract MetadataProvider getMetadataProvider();
	public abstract void close() throws ConnectionException;
	public abstract void release();
}
