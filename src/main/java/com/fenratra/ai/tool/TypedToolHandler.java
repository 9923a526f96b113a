package com.fenratra.ai.tool;

/**
	Callback invoked with a strongly-typed request record and the caller-supplied context object.
*/
@FunctionalInterface
public interface TypedToolHandler<P, C> {
	/**
	 * Any exception thrown here is caught by ToolRegistry.invoke and returned as an error result.
	 */
	ToolResult invoke(P params, C context);
}
