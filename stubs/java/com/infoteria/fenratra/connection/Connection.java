// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

/** An open connection of a definition; it holds no resources unless a subclass does. */
public class Connection {
	private final ConnectionEntry _entry;
	private final MetadataProvider _provider;

	public Connection(ConnectionEntry entry, MetadataProvider provider) {
		_entry = entry;
		_provider = provider;
	}

	ConnectionEntry entry() { return _entry; }

	/** The connection's metadata, or null when it has none. */
	public MetadataProvider getMetadataProvider() { return _provider; }
	public void close() throws ConnectionException {}
	public void release() {}
}
