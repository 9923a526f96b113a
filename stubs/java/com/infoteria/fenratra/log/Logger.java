// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.log;

/** Writes lines to standard error; the level is set by the system property fenratra.log.level (default INFO). */
public class Logger {
	private static final String[] LEVELS = {"DEBUG", "INFO", "WARN"};
	private static final int THRESHOLD = java.util.Arrays.asList(LEVELS).indexOf(
			System.getProperty("fenratra.log.level", "INFO").toUpperCase());

	private final String _category;

	public Logger(String category) {
		_category = category;
	}

	public boolean isDebugEnabled() { return THRESHOLD <= 0; }
	public boolean isInfoEnabled() { return THRESHOLD <= 1; }
	public boolean isWarnEnabled() { return THRESHOLD <= 2; }

	public void debug(String msg) { if (isDebugEnabled()) write(0, msg, null); }
	public void info(String msg) { if (isInfoEnabled()) write(1, msg, null); }
	public void warn(String msg) { if (isWarnEnabled()) write(2, msg, null); }
	public void warn(String msg, Throwable t) { if (isWarnEnabled()) write(2, msg, t); }

	private void write(int level, String msg, Throwable t) {
		System.err.println(LEVELS[level] + " [" + _category + "] " + msg + (t != null ? " : " + t : ""));
	}
}
