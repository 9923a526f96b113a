// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.iframework.res;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Resolves resource keys to files in the host home's conf/ folder. The host home is the folder named by the
 * system property fenratra.home (default stubs/home). The module's settings come from its jar unless the
 * home's conf/ holds its own aiconfig.properties.
 */
public class ResourceManager {
	private static final ResourceManager INSTANCE = new ResourceManager();
	private static final Map<String, String> FILES = Map.of(
			"FLOW_AI_CONF_PROPERTIES", "aiconfig.properties",
			"FLOW_SERVICE_CONF_AISETTINGS_XCONF", "aisettings.xconf");

	public static ResourceManager getInstance() {
		return INSTANCE;
	}

	/** The host home, or a file or folder under it. */
	public static File home(String relativePath) {
		return new File(System.getProperty("fenratra.home", "stubs/home"), relativePath);
	}

	/** The file a resource key stands for; it may not exist yet. */
	public File getResourceFile(String key) throws ResourceNotFoundException {
		String name = FILES.get(key);
		if (name == null) throw new ResourceNotFoundException("unknown resource key: " + key);
		return home("conf/" + name);
	}

	public InputStream getResourceStream(String key, String locale) throws java.io.IOException {
		File file = getResourceFile(key);
		if (!file.isFile() && key.equals("FLOW_AI_CONF_PROPERTIES")) {
			InputStream shipped = ResourceManager.class.getClassLoader().getResourceAsStream("aiconfig.properties");
			if (shipped != null) return shipped;
		}
		if (!file.isFile()) throw new ResourceNotFoundException("resource not found: " + file);
		return new FileInputStream(file);
	}
}
