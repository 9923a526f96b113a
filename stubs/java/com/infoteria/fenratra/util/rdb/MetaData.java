// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

import java.sql.SQLException;

public class MetaData {
	public static MetaData getInstance(java.sql.Connection con) throws SQLException { return new MetaData(); }
	public boolean useUserNameAsDefaultSchema() throws SQLException { return false; }
	public boolean isSchemaSupported() throws SQLException { return false; }
	public String[] getTables() throws SQLException { return new String[0]; }
	public String[] getTables(String schema) throws SQLException { return new String[0]; }
	public ColumnInfo[] getFields(String table, boolean withKeys) throws SQLException { return new ColumnInfo[0]; }
}
