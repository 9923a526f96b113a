package com.fenratra.ai.tool;

import com.google.gson.JsonObject;

/**
	Internal untyped wrapper around a [TypedToolHandler]. The [ToolRegistry.tool] helper
	deserializes the LLM-supplied args into the typed parameter and routes to the user-supplied
	lambda; callers do not invoke this directly.
*/
@FunctionalInterface
interface ToolHandler<C> {
	/**
	 * When called from ToolRegistry.invoke, args is never null; a missing args object arrives as
	 * an empty one.
	 */
	ToolResult invoke(JsonObject args, C context);
}
