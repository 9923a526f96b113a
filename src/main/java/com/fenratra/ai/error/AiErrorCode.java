package com.fenratra.ai.error;

/**
 * Error codes for AI failures.
 *
 * Each code maps to a safe end-user message via {@link #fallbackMessage()} so the user always sees
 * a clean, actionable sentence when no richer message is available.
 */
public enum AiErrorCode {

	/** The requested session no longer exists (expired or server restarted). */
	SESSION_TIMEOUT("Session timed out. Please start a new conversation."),

	/** AI usage limit reached. */
	RATE_LIMIT("AI usage limit reached. Please try again later."),

	/** The AI service rejected the credentials. */
	AI_UNAUTHORIZED("AI service is not available. Please contact your administrator."),

	/** Other transient AI service failures. */
	AI_TEMPORARY("AI service is temporarily unavailable. Please try again."),

	/** The AI service could not be reached. */
	AI_CONNECTION_FAILED("Could not connect to the AI service. Please try again, or contact your administrator if the problem persists."),

	/** The AI request timed out. */
	AI_TIMEOUT("The AI request timed out. Please try again."),

	/** The AI subscription period has elapsed. */
	AI_SUBSCRIPTION_EXPIRED("The AI usage period has expired. Please contact your administrator."),

	/** The AI service is in maintenance mode. */
	AI_MAINTENANCE("The AI service is under maintenance. Please try again later."),

	/** AI features are disabled. */
	AI_DISABLED("AI features are disabled. Please contact your administrator."),

	/** Unparseable AI output after retries, or another generation failure. */
	GENERATION_FAILED("The AI could not produce a result. Please rephrase and try again."),

	/**
	 * The AI hit its max_tokens cap mid-response ({@code stop_reason = max_tokens}), so the output is
	 * cut off.
	 */
	OUTPUT_TRUNCATED("The AI response was too long and was cut off. Please narrow or split the request."),

	/**
	 * The request was rejected as too large or invalid.
	 */
	REQUEST_REJECTED("The request could not be processed. It may be too large or invalid. Please shorten it or start a new conversation."),

	/** Catch-all unexpected error. */
	UNKNOWN("An unexpected error occurred. Please try again.");

	private final String _fallbackMessage;

	AiErrorCode(String fallbackMessage) {
		this._fallbackMessage = fallbackMessage;
	}

	/** The safe end-user message for this code (used as a fallback label). */
	public String fallbackMessage() {
		// The text is fixed per constant and carries no request detail, which makes it usable when
		// no richer message exists.
		return _fallbackMessage;
	}

	/**
	 * True for infrastructure, service-availability and subscription failures.
	 */
	public boolean isInfrastructure() {
		// Only the codes listed here count; a new code is non-infrastructure until it is added.
		// SESSION_TIMEOUT, AI_DISABLED, GENERATION_FAILED, OUTPUT_TRUNCATED, REQUEST_REJECTED and
		// UNKNOWN return false.
		return this == AI_TEMPORARY
				|| this == AI_CONNECTION_FAILED
				|| this == RATE_LIMIT
				|| this == AI_UNAUTHORIZED
				|| this == AI_TIMEOUT
				|| this == AI_SUBSCRIPTION_EXPIRED
				|| this == AI_MAINTENANCE;
	}

	/**
	 * True for errors that are terminal for the current request: an output that came back truncated
	 * ({@link #OUTPUT_TRUNCATED}) and a rejected request ({@link #REQUEST_REJECTED}).
	 */
	public boolean isTerminal() {
		// This set does not overlap isInfrastructure. GENERATION_FAILED, UNKNOWN, SESSION_TIMEOUT
		// and AI_DISABLED are in neither group.
		return this == OUTPUT_TRUNCATED || this == REQUEST_REJECTED;
	}
}
