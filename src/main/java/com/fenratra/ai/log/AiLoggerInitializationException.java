/*
 * Unchecked exception that AiLoggerFactory throws when a Logger cannot be built, keeping the
 * original failure as its cause.
 */
package com.fenratra.ai.log;

/** ロガー初期化失敗時にスローされる unchecked 例外。 */
class AiLoggerInitializationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	AiLoggerInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
