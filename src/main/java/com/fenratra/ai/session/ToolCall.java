package com.fenratra.ai.session;

/**
 * Immutable record holding a tool call's id, name and arguments text.
 */
public record ToolCall(String id, String name, String arguments) {}
