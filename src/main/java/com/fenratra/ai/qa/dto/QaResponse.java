package com.fenratra.ai.qa.dto;

import com.fenratra.ai.error.AiErrorCode;

import java.util.List;

/**
 * Wire response for QA COMPONENT service: explanation text and optional
 * citation references the LLM chose to surface.
 *
 * @param sessionId    opaque session id
 * @param type         {@link #TYPE_MESSAGE} or {@link #TYPE_ERROR}
 * @param message      single text fragment when {@link #TYPE_MESSAGE}; null otherwise
 * @param error        human-readable message on error
 * @param errorCode    stable client-facing error code
 * @param errorResetAt reset time passed with the error (may be null)
 * @param truncated    true when the loop ended before the model
 *                     finished; the UI can show a partial-result hint
 * @param references   reference anchors the model cited for this turn; empty when it cited none
 */
public record QaResponse(
		String sessionId,
		String type,
		String message,
		String error,
		String errorCode,
		String errorResetAt,
		boolean truncated,
		List<QaReference> references
)
{
	/**
	 * These strings are the wire values of the type field.
	 */
	public static final String TYPE_MESSAGE = "MESSAGE";
	public static final String TYPE_ERROR = "ERROR";

	/**
	 * The shorter overloads pass an empty list, so references is never null from them.
	 */
	public static QaResponse message(String sessionId, String text)
	{
		return message(sessionId, text, List.of(), false);
	}

	public static QaResponse message(String sessionId, String text, boolean truncated)
	{
		return message(sessionId, text, List.of(), truncated);
	}

	public static QaResponse message(String sessionId, String text, List<QaReference> references, boolean truncated)
	{
		// The references list is stored as given, without copying.
		return new QaResponse(sessionId, TYPE_MESSAGE, text, null, null, null, truncated, references);
	}

	public static QaResponse error(AiErrorCode code)
	{
		return error(code, null);
	}

	public static QaResponse error(AiErrorCode code, String resetAt)
	{
		// Error responses carry no session id, are never truncated, and use an empty (non-null)
		// reference list. The code name is the client-facing error code.
		return new QaResponse(null, TYPE_ERROR, null, code.fallbackMessage(), code.name(), resetAt, false, List.of());
	}
}
