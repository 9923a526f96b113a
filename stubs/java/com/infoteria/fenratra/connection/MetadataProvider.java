// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.connection;

import java.io.IOException;
import java.util.Map;

public interface MetadataProvider {
	String getTableList(Map<String, String> params) throws IOException;
	String getFieldList(String appId, Map<String, String> params) throws IOException;
}
