package com.fenratra.ai.feature;

/**
 * Read-only view of the two fields every per-feature request carries, so
 * {@link AbstractAiOrchestrator} can drive the shared session/message lifecycle without knowing the
 * concrete request type.
 */
public interface AiRequest {

	/** The session id, or {@code null}/empty when no session exists yet. */
	String sessionId();

	/** The user's message for this turn. */
	String message();
}
