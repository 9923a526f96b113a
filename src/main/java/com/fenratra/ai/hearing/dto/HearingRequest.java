/*
 * Request payload of session id, message text and locale, typed as an AiRequest.
 */
package com.fenratra.ai.hearing.dto;

import com.fenratra.ai.feature.AiRequest;

public record HearingRequest(String sessionId, String message, String locale) implements AiRequest {

    /**
     * locale 指定なしのコンストラクタ。locale は null になる。
     */
    public HearingRequest(String sessionId, String message) {
        this(sessionId, message, null);
    }
}
