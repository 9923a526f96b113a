package com.fenratra.ai.qa;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AbstractAiOrchestrator;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.qa.dto.QaRequest;
import com.fenratra.ai.qa.dto.QaResponse;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionStore;
import com.infoteria.fenratra.security.aac.User;

import java.util.Objects;

/**
 * Protocol-agnostic orchestrator for the QA COMPONENT feature: session lifecycle
 * around the Q&amp;A tool loop.
 */
public class QaOrchestrator extends AbstractAiOrchestrator<QaRequest, QaResponse>
{
	private static final AiServiceLogger LOGGER = AiServiceLogger.create(QaOrchestrator.class);

	private final QaService _service;

	public QaOrchestrator(QaService service, SessionStore store)
	{
		super(store);
		_service = service;
	}

	@Override
	protected QaResponse errorResponse(AiErrorCode code, String resetAt)
	{
		return QaResponse.error(code, resetAt);
	}

	/** Record the request's meta and inject the selected flow&rsquo;s XML when the flow or XFP changed. */
	@Override
	protected void beforeUserMessage(QaRequest request, SessionStore.Session session, User user)
	{
		QaMeta prevMeta = session.getAttributes().get(QaMeta.ATTRIBUTE_KEY);
		// Decide before the meta is overwritten below, because the comparison needs the previous
		// turn's values.
		boolean shouldInject = shouldInjectFlow(prevMeta, request);

		// A request carrying no project, flow or XFP keeps the stored meta, so a later turn
		// resending the same flow is not injected again.
		if (request.projectName() != null || request.flowName() != null || request.xfp() != null)
		{
			session.getAttributes().set(QaMeta.ATTRIBUTE_KEY,
					new QaMeta(request.projectName(), request.flowName(), request.xfp()));
		}
		if (shouldInject)
		{
			String flowXml = null;
			// An extraction failure is only logged; the turn continues without flow XML.
			try
			{
				flowXml = FlowXmlExtractor.extractFlowXml(request.xfp(), request.flowName());
			}
			catch (Exception e)
			{
				LOGGER.warn("Failed to extract flow XML", user, session.getId(), e,
						new Object[] {"flow", request.flowName()});
			}
			// The meta was already updated above, so a flow name that is not found is not retried
			// until the XFP or flow name changes.
			if (flowXml != null)
			{
				// It is stored as a user-role message so the flow XML stays in history for later
				// turns.
				session.getMessages().add(new Message("user",
						"[System] 現在添付されているフロー '" + request.flowName() + "':\n\n" + flowXml));
			}
		}
	}

	@Override
	protected QaResponse runTurn(QaRequest request, SessionStore.Session session, User user) throws AiException
	{
		QaService.QaTurnResult turn =
				_service.converse(session.getMessages(), user, session.getId(), session.getAttributes());
		// Entries from this turn are appended only after converse returns normally.
		session.getMessages().addAll(turn.historyEntries());
		return QaResponse.message(session.getId(), turn.message(), turn.references(), turn.truncated());
	}

	/**
	 * Decide whether to inject the selected flow&rsquo;s XML into the session history
	 * for this turn.
	 *
	 * <p>Requires both an XFP and a flow name on the request. Injects when there is no
	 * previous XFP, or when the XFP or flow name differs from the previous turn.</p>
	 *
	 * @param prev    session metadata from the previous turn (may be null)
	 * @param request current request carrying the selected project, flow, and XFP
	 * @return {@code true} when the selected flow XML should be injected this turn
	 */
	private static boolean shouldInjectFlow(QaMeta prev, QaRequest request)
	{
		if (request.xfp() == null || request.flowName() == null)
		{
			return false;
		}
		// With no previous XFP, inject even if the flow name is unchanged.
		if (prev == null || prev.xfp() == null)
		{
			return true;
		}
		return !Objects.equals(prev.xfp(), request.xfp())
			|| !Objects.equals(prev.flowName(), request.flowName());
	}
}
