// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.version;

public final class ProductInfo {
	private ProductInfo() {}

	public static String getName() { return "Fenratra"; }
	public static String getVersion() { return "1.0"; }
}
