package com.fenratra.ai.error;

/**
 * Exception thrown when AI API calls fail.
 */
public class AiException extends Exception {

	private final AiErrorCode _code;
	private final String _resetAt;

	public AiException(String message) {
		// The forms without a code default to UNKNOWN. Only the forms that take a code can set any
		// other code.
		this(AiErrorCode.UNKNOWN, message, null, null);
	}

	public AiException(String message, Throwable cause) {
		this(AiErrorCode.UNKNOWN, message, null, cause);
	}

	public AiException(AiErrorCode code, String message) {
		this(code, message, null, null);
	}

	public AiException(AiErrorCode code, String message, Throwable cause) {
		this(code, message, null, cause);
	}

	/** Full form: also carries a reset timestamp. */
	public AiException(AiErrorCode code, String message, String resetAt, Throwable cause) {
		super(message, cause);
		_code = code;
		// resetAt is stored exactly as given, with no parsing or format check.
		_resetAt = resetAt;
	}

	public AiErrorCode getCode() {
		return _code;
	}

	/** Reset timestamp, or null if none was given. */
	public String getResetAt() {
		return _resetAt;
	}
}
