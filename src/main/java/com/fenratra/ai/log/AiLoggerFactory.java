/*
 * Creates framework Logger instances by class name or category. Any construction failure becomes
 * the unchecked AiLoggerInitializationException, with the category in its message.
 */
package com.fenratra.ai.log;

import com.infoteria.fenratra.log.Logger;

/** Logger インスタンス生成の一元化。 */
final class AiLoggerFactory {
	private AiLoggerFactory() {}

	public static Logger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	public static Logger createLogger(String category) {
		try {
			return new Logger(category);
		} catch (Exception e) {
			throw new AiLoggerInitializationException(
				"Failed to initialize logger for category: " + category,
				e);
		}
	}
}
