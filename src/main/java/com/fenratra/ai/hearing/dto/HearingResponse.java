/*
 * Response whose type field selects which fields are filled; each factory sets only that type's
 * fields and leaves the rest null. MESSAGE and FORM carry text, plus the options for FORM, and may
 * set flowGenerationFailed; FLOW_GENERATED carries only the session id and flow XML.
 */
package com.fenratra.ai.hearing.dto;

import com.fenratra.ai.error.AiErrorCode;

public record HearingResponse(
        String sessionId,
        String type,
        String message,
        FormRequest form,
        String flowXml,
        String error,
        String errorCode,
        String errorResetAt,
        boolean flowGenerationFailed
) {

    public static final String TYPE_MESSAGE = "MESSAGE";

    public static final String TYPE_FORM = "FORM";

    public static final String TYPE_FLOW_GENERATED = "FLOW_GENERATED";

    public static final String TYPE_ERROR = "ERROR";

    public static HearingResponse message(String sessionId, String text) {
        return message(sessionId, text, false);
    }

    public static HearingResponse message(String sessionId, String text, boolean flowGenerationFailed) {
        return new HearingResponse(sessionId, TYPE_MESSAGE, text, null, null, null, null, null, flowGenerationFailed);
    }

    public static HearingResponse form(String sessionId, String text, FormRequest form) {
        return form(sessionId, text, form, false);
    }

    public static HearingResponse form(String sessionId, String text, FormRequest form, boolean flowGenerationFailed) {
        return new HearingResponse(sessionId, TYPE_FORM, text, form, null, null, null, null, flowGenerationFailed);
    }

    public static HearingResponse flowGenerated(String sessionId, String flowXml) {
        // flowGenerationFailed is always false for a generated flow.
        return new HearingResponse(sessionId, TYPE_FLOW_GENERATED, null, null, flowXml, null, null, null, false);
    }

    /**
     * 分類済みエラーコードからエラー応答を組み立てる。
     * <p>
     * 表示文言は {@link AiErrorCode#fallbackMessage()} を使い、
     * 識別用に errorCode も併記する。
     */
    public static HearingResponse error(AiErrorCode code) {
        return error(code, null);
    }

    public static HearingResponse error(AiErrorCode code, String resetAt) {
        // Error responses have no session id; errorCode is the enum constant name, and resetAt may
        // be null.
        return new HearingResponse(null, TYPE_ERROR, null, null, null, code.fallbackMessage(), code.name(), resetAt, false);
    }
}
