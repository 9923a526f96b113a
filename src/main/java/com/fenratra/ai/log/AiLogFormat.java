/*
 * Builds one-line key=value log text for AiServiceLogger. Keys and context identifiers are
 * sanitised by replacing whitespace, '=' and '"' with '_'. Free values are quoted and escaped only
 * when they contain those characters, so each field stays separable.
 */
package com.fenratra.ai.log;

import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiUsageContext;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;

/** AiServiceLogger line-builders 共通ユーティリティ。 */
public final class AiLogFormat {
	private AiLogFormat() {}

	/**
	 * Field order is fixed. Empty fields and a callIndex of 0 or less are omitted. Example: null
	 * ctx, index 0, null id, model "m 1" yields "user=<unknown> operation=<unknown> model=m_1".
	 */
	static void appendCommon(StringBuilder sb, AiUsageContext ctx, int callIndex, String requestId, AiProxyChatRequest request) {
		String user = "<unknown>";
		String session = "";
		String message = "";
		String op = "<unknown>";
		if (ctx != null) {
			user = userName(ctx.getUser());
			if (ctx.getSessionId() != null) {
				session = sanitize(ctx.getSessionId());
			}
			if (ctx.getMessageId() != null) {
				message = sanitize(ctx.getMessageId());
			}
			if (ctx.getOperationType() != null) {
				op = sanitize(ctx.getOperationType());
			}
		}
		String reqId = requestId != null ? sanitize(requestId) : "";
		String model = (request != null && request.model() != null) ? sanitize(request.model()) : "<unknown>";
		sb.append("user=").append(user);
		if (!StringUtil.isEmpty(session)) {
			sb.append(" session_id=").append(session);
		}
		if (!StringUtil.isEmpty(message)) {
			sb.append(" message_id=").append(message);
		}
		if (callIndex > 0) {
			sb.append(" call_index=").append(callIndex);
		}
		if (!StringUtil.isEmpty(reqId)) {
			sb.append(" request_id=").append(reqId);
		}
		sb.append(" operation=").append(op);
		sb.append(" model=").append(model);
	}

	static String userName(User u) {
		return u != null ? sanitize(u.getCanonicalName()) : "<unknown>";
	}

	/**
	 * user= is always written, as "<unknown>" when u is null.
	 */
	static String line(String message, User u, String sessionId, Object... keyValues) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(message).append(": user=").append(userName(u));
		if (!StringUtil.isEmpty(sessionId)) {
			sb.append(" session_id=").append(sanitize(sessionId));
		}
		appendKeyValues(sb, keyValues);
		return sb.toString();
	}

	/**
	 * The colon appears only when at least one full pair follows: line("done") gives "done",
	 * line("done","k",1) gives "done: k=1".
	 */
	static String line(String message, Object... keyValues) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(message);
		if (keyValues.length > 1) {
			sb.append(':');
		}
		appendKeyValues(sb, keyValues);
		return sb.toString();
	}

	private static void appendKeyValues(StringBuilder sb, Object[] keyValues) {
		// Consumes pairs; a trailing unpaired element is dropped, e.g. ("a",1,"b") appends " a=1".
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			sb.append(' ')
				.append(sanitize(String.valueOf(keyValues[i])))
				.append('=')
				.append(value(keyValues[i + 1]));
		}
	}

	/**
	 * "a b" becomes "\"a b\""; a null value prints as null, unquoted.
	 */
	private static String value(Object v) {
		String s = String.valueOf(v);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c) || c == '=' || c == '"') {
				return quote(s);
			}
		}
		return s;
	}

	/**
	 * Replaces each character instead of quoting: "a=b c" becomes "a_b_c"; null becomes "".
	 */
	static String sanitize(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("[\\s=\"]", "_");
	}

	/**
	 * Newlines and carriage returns become \n and \r escapes, so a multi-line value stays on one
	 * log line.
	 */
	static String quote(String s) {
		StringBuilder b = new StringBuilder(s.length() + 2);
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				b.append("\\n");
			} else if (c == '\r') {
				b.append("\\r");
			} else {
				if (c == '"' || c == '\\') {
					b.append('\\');
				}
				b.append(c);
			}
		}
		b.append('"');
		return b.toString();
	}
}
