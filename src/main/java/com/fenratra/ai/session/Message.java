package com.fenratra.ai.session;

import java.util.List;

/**
 * One entry of a conversation transcript: a user or assistant text, an assistant turn with tool
 * calls, or a tool result. Immutable, so a session can hold it in a copy-on-write list.
 */
public record Message(String role, String content, List<ToolCall> toolCalls, String toolCallId, String toolName) {

	public Message(String role, String content) {
		this(role, content, List.of(), null, null);
	}

	/** An assistant turn that called tools; text may be "". */
	public static Message assistantWithToolCalls(String text, List<ToolCall> calls) {
		return new Message("assistant", text, List.copyOf(calls), null, null);
	}

	/** The result of one tool call. */
	public static Message tool(String toolCallId, String toolName, String content) {
		return new Message("tool", content, List.of(), toolCallId, toolName);
	}
}
