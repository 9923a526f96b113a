// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

import com.infoteria.fenratra.value.Value;

import java.sql.JDBCType;
import java.sql.Types;

/** One column of a table: its name, java.sql.Types code, the database's type name and whether it is in the primary key. */
public class ColumnInfo {
	private final String _name;
	private final int _type;
	private final String _typeName;
	private final boolean _primaryKey;

	public ColumnInfo(String name, int type, String typeName, boolean primaryKey) {
		_name = name;
		_type = type;
		_typeName = typeName;
		_primaryKey = primaryKey;
	}

	public String getName() { return _name; }
	public int getType() { return _type; }
	public boolean isPrimaryKey() { return _primaryKey; }
	public String getTypeName() { return _typeName; }

	/** The name of a java.sql.Types code, e.g. VARCHAR; null for a code that is not one. */
	public static String sqlTypeToString(int sqlType) {
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The value type a column of that SQL type reads into; null when there is none. */
	public static Value.Type sqlTypeToValueType(int sqlType) {
		return switch (sqlType) {
			case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR, Types.LONGNVARCHAR,
					Types.CLOB, Types.NCLOB -> Value.TYPE_STRING;
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> Value.TYPE_INTEGER;
			case Types.NUMERIC, Types.DECIMAL -> Value.TYPE_DECIMAL;
			case Types.REAL, Types.FLOAT, Types.DOUBLE -> Value.Type.DOUBLE;
			case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE -> Value.TYPE_DATETIME;
			case Types.BIT, Types.BOOLEAN -> Value.TYPE_BOOLEAN;
			case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> Value.Type.BINARY;
			default -> null;
		};
	}
}
