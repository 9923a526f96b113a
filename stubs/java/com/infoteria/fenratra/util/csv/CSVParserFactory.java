// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.csv;

import java.io.File;
import java.io.IOException;

public final class CSVParserFactory {
	private CSVParserFactory() {}

	public static CSVParser getInstance(File file, String encoding) throws IOException {
		throw new IOException("not implemented");
	}
}
