/*
 * Request payload carrying only a session id.
 */
package com.fenratra.ai.hearing.dto;

public record HearingEndRequest(String sessionId) {
}
