// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.rdb;

import com.infoteria.fenratra.value.Value;

public class ColumnInfo {
	public String getName() { return null; }
	public int getType() { return 0; }
	public boolean isPrimaryKey() { return false; }
	public String getTypeName() { return null; }
	public static String sqlTypeToString(int sqlType) { return null; }
	public static Value.Type sqlTypeToValueType(int sqlType) { return null; }
}
