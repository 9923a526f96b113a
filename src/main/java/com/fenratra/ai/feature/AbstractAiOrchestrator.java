package com.fenratra.ai.feature;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.session.AiSessionStore;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionStore;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;

/**
 * Template for a feature's session/message lifecycle: get-or-create the session (or answer
 * SESSION_TIMEOUT), append the "user" message, and run the turn.
 *
 * <p>Subclasses supply only the response type and {@link #runTurn}; the session bootstrap is owned by
 * {@link #process} so every orchestrator behaves identically.
 *
 * @param <Req> the feature's request type (must implement {@link AiRequest}).
 * @param <Res> the feature's response type.
 */
public abstract class AbstractAiOrchestrator<Req extends AiRequest, Res> {

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(AbstractAiOrchestrator.class);

	private final AiSessionStore _store;

	protected AbstractAiOrchestrator(AiSessionStore store) {
		this._store = store;
	}

	/**
	 * Full turn: resolve-or-create the session, record the user message, and run the turn. An unknown
	 * requested session is answered with a SESSION_TIMEOUT error response.
	 */
	public final Res process(Req request, User user) throws AiException {
		// A sessionId that was sent but is no longer held is an expired session.
		String requestedId = request.sessionId();
		SessionStore.Session session = _store.get(requestedId);
		// A non-empty id that the store no longer holds means an expired session. A null or empty
		// id starts a new session.
		if (session == null && !StringUtil.isEmpty(requestedId)) {
			LOGGER.warn("Requested AI session not found (expired or server restarted)", user, requestedId, "orchestrator", getClass().getSimpleName());
			// The timeout is returned as a response rather than thrown. No session is created and
			// no message is recorded.
			return errorResponse(AiErrorCode.SESSION_TIMEOUT, null);
		}
		if (session == null) {
			session = _store.create();
		}
		// The hook runs before the append, so the session's messages do not yet contain this
		// turn's user text.
		beforeUserMessage(request, session, user);
		// A missing message is recorded as empty.
		String userMessage = request.message() != null ? request.message() : "";
		// The user message is appended before runTurn and stays in the session even if runTurn
		// throws.
		session.getMessages().add(new Message("user", userMessage));
		return runTurn(request, session, user);
	}

	/** Removes the server-side session state. */
	public void end(String sessionId) {
		_store.remove(sessionId);
	}

	/** Maps an AI error code to the feature's in-payload error response. */
	protected abstract Res errorResponse(AiErrorCode code, String resetAt);

	/**
	 * The feature-specific turn, run after the session is ready and the user message is recorded.
	 */
	protected abstract Res runTurn(Req request, SessionStore.Session session, User user) throws AiException;

	/**
	 * Hook fired after the session is resolved but before the user message is appended. Default no-op.
	 */
	protected void beforeUserMessage(Req request, SessionStore.Session session, User user) {}
}
