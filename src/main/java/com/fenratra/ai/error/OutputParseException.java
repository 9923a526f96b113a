package com.fenratra.ai.error;

/**
 * Thrown when AI output cannot be parsed into the expected format.
 * Caught by AiToolLoop to trigger a retry.
 */
public class OutputParseException extends AiException {

	public OutputParseException(String message) {
		// The code is always GENERATION_FAILED. AiToolLoop catches this subtype to retry, while a
		// plain AiException from the handler propagates.
		super(AiErrorCode.GENERATION_FAILED, message);
	}

	public OutputParseException(String message, Throwable cause) {
		super(AiErrorCode.GENERATION_FAILED, message, cause);
	}
}
