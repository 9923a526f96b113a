package com.fenratra.ai.qa.dto;

import com.fenratra.ai.feature.AiRequest;

/**
 * Per-turn request body for QA COMPONENT service.
 *
 * @param sessionId   opaque session id
 * @param message     user message for this turn
 * @param projectName currently open project name (may be null)
 * @param flowName    currently selected flow name (may be null)
 * @param xfp         full project XFP XML (may be null)
 */
public record QaRequest(
		String sessionId,
		String message,
		String projectName,
		String flowName,
		String xfp
) implements AiRequest
{
}
