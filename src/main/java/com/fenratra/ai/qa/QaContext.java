package com.fenratra.ai.qa;

import com.infoteria.fenratra.security.aac.User;

/**
 * Per-turn runtime context for QA tool executors.
 *
 * @param user authenticated caller
 */
public record QaContext(User user)
{
}
