// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The tables and columns of a database, read through JDBC metadata. */
public class MetaData {
	private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};

	private final java.sql.Connection _con;
	private final DatabaseMetaData _md;

	private MetaData(java.sql.Connection con) throws SQLException {
		_con = con;
		_md = con.getMetaData();
	}

	public static MetaData getInstance(java.sql.Connection con) throws SQLException { return new MetaData(con); }

	/** The databases here (PostgreSQL, H2) keep a user's tables in the default schema, not in one named after the user. */
	public boolean useUserNameAsDefaultSchema() throws SQLException { return false; }

	public boolean isSchemaSupported() throws SQLException { return _md.supportsSchemasInTableDefinitions(); }

	/** The tables of the connection's current schema. */
	public String[] getTables() throws SQLException { return getTables(_con.getSchema()); }

	public String[] getTables(String schema) throws SQLException {
		List<String> names = new ArrayList<>();
		try (ResultSet rs = _md.getTables(null, schema, "%", TABLE_TYPES)) {
			while (rs.next()) names.add(rs.getString("TABLE_NAME"));
		}
		return names.toArray(new String[0]);
	}

	/** The columns of a table ("schema.table", or a table of the current schema); withKeys marks the primary key. */
	public ColumnInfo[] getFields(String table, boolean withKeys) throws SQLException {
		int dot = table.lastIndexOf('.');
		String schema = dot < 0 ? _con.getSchema() : table.substring(0, dot);
		String name = table.substring(dot + 1);
		Set<String> keys = new HashSet<>();
		if (withKeys) {
			try (ResultSet rs = _md.getPrimaryKeys(null, schema, name)) {
				while (rs.next()) keys.add(rs.getString("COLUMN_NAME"));
			}
		}
		List<ColumnInfo> columns = new ArrayList<>();
		try (ResultSet rs = _md.getColumns(null, schema, name, "%")) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				columns.add(new ColumnInfo(column, rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), keys.contains(column)));
			}
		}
		return columns.toArray(new ColumnInfo[0]);
	}
}
