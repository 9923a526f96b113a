// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import com.infoteria.fenratra.util.StringUtil;

import java.sql.DriverManager;
import java.sql.SQLException;

/** A JDBC connection opened from an RDB definition (no pool: release closes it). */
public class RDBConnection extends Connection {
	private final java.sql.Connection _con;

	public RDBConnection(RDBConnectionEntry entry) throws ConnectionException {
		super(entry, null);
		try {
			if (!StringUtil.isEmpty(entry.getDriver())) Class.forName(entry.getDriver());
			_con = DriverManager.getConnection(entry.getValue("url"), entry.getUserName(), entry.getValue("password"));
		} catch (ClassNotFoundException | SQLException e) {
			throw new ConnectionException("cannot connect " + entry.getName() + ": " + e.getMessage());
		}
	}

	public ConnectionEntry getEntry() throws ConnectionException { return entry(); }
	public java.sql.Connection getConnection() throws SQLException { return _con; }

	@Override
	public void release() {
		try {
			_con.close();
		} catch (SQLException e) {
			// already gone
		}
	}
}
