// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.xml;

import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** Key-value settings kept as an XML properties file named by a resource key. */
public class PropertyFile {
	private final File _file;
	private final Properties _props = new Properties();

	protected PropertyFile(String name) throws IOException {
		_file = ResourceManager.getInstance().getResourceFile(name);
		init();
	}

	protected void init() throws IOException {
		if (!_file.isFile()) throw new ResourceNotFoundException("resource not found: " + _file);
		try (InputStream in = new FileInputStream(_file)) {
			_props.loadFromXML(in);
		}
	}

	public String get(String key) {
		return _props.getProperty(key);
	}

	public void add(String key, String value) {
		if (value == null) _props.remove(key);
		else _props.setProperty(key, value);
	}

	public void remove(String key) {
		_props.remove(key);
	}

	public void save() throws IOException {
		_file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(_file)) {
			_props.storeToXML(out, null);
		}
	}
}
