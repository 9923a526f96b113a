package com.fenratra.ai.qa;

import com.fenratra.ai.session.SessionAttributeKey;

/**
 * Per-session QA metadata taken from the turn request.
 *
 * @param projectName current project name (may be null)
 * @param flowName    currently selected flow name (may be null)
 * @param xfp         project XML source (may be null)
 */
public record QaMeta(String projectName, String flowName, String xfp)
{
	/** Session-attribute slot used to detect flow/XFP changes across turns. */
	public static final SessionAttributeKey<QaMeta> ATTRIBUTE_KEY =
			new SessionAttributeKey<>("qa.meta", QaMeta.class);
}
