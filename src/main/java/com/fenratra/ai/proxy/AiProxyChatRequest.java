/*
 * Chat request body sent to asaiproxy. The component names and the max_tokens annotation define
 * the JSON field names.
 */
package com.fenratra.ai.proxy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// asaiproxyへのチャットリクエストのペイロード。
// `system` はブロック配列（`List<AiProxySystemContent>`）として送信する。
public record AiProxyChatRequest(
        String model,
        List<AiProxySystemContent> system,
        List<AiProxyMessage> messages,
        List<AiProxyTool> tools,
        Thinking thinking,
        @SerializedName("max_tokens") int maxTokens,
        Double temperature
) {
    /**
     * DISABLED is a shared constant that callers can pass when they do not want thinking turned
     * on.
     */
    public record Thinking(String type) {
        public static final Thinking DISABLED = new Thinking("disabled");
    }
}
