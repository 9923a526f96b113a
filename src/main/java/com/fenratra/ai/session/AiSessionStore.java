/*
 * Contract for creating, looking up and removing chat sessions by id.
 */
package com.fenratra.ai.session;

public interface AiSessionStore {

    SessionStore.Session create();

    SessionStore.Session get(String sessionId);

    void remove(String sessionId);
}
