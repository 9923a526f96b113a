package com.fenratra.ai.qa.dto;

/**
 * Request to end a QA session.
 *
 * @param sessionId session to end
 */
public record QaEndRequest(String sessionId)
{
}
