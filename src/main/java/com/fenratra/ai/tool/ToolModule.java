package com.fenratra.ai.tool;

/**
	Plug-in module that registers a group of related tools on a [ToolRegistry]. Implementations
	declare their parameter POJOs and wire them via [ToolRegistry.tool].
*/
public interface ToolModule<C> {
	/**
	 * Registering a name that is already present throws IllegalStateException from
	 * ToolRegistry.tool.
	 */
	void registerInto(final ToolRegistry<C> registry);
}
