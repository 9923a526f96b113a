package com.fenratra.ai.tool;

/**
	Result of a tool invocation. Implementations expose only the `entryContent` string that the
	LLM sees.
*/
public interface ToolResult {
	/**
	 * ToolRegistry also reports errors through this as a JSON string with an "error" key.
	 */
	String entryContent();
}
