// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.csv;

import java.io.IOException;

public interface CSVParser {
	void setFieldSeparator(char c);
	String[] readNext() throws IOException;
	void close() throws IOException;
}
