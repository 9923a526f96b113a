// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import java.sql.SQLException;

public abstract class RDBConnection extends Connection {
	public abstract ConnectionEntry getEntry() throws ConnectionException;
	public abstract java.sql.Connection getConnection() throws SQLException;
}
