package com.fenratra.ai.tool;

/**
	Generic text-only tool result. Wraps the raw content string for the LLM.
*/
public record TextToolResult(String entryContent) implements ToolResult {}
