/*
 * Immutable per-turn context handed to hearing tools: the user, session id, shared session
 * attributes and read-only views of the client messages and entries so far.
 */
package com.fenratra.ai.hearing;

import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionAttributes;
import com.infoteria.fenratra.security.aac.User;

import java.util.Collections;
import java.util.List;

public record HearingContext(
        User user,
        List<Message> clientMessages,
        List<Message> entriesSoFar,
        String sessionId,
        SessionAttributes sessionAttributes) {

    /**
     * Both lists become unmodifiable views that still reflect later changes to the backing lists;
     * a null list throws NullPointerException here.
     */
    public HearingContext {
        clientMessages = Collections.unmodifiableList(clientMessages);
        entriesSoFar = Collections.unmodifiableList(entriesSoFar);
    }
}
