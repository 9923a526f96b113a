package com.fenratra.ai.proxy;

import com.google.gson.annotations.SerializedName;

/**
 * {@code system} 배열의 한 block. {@code {"type":"text", "text":"..."}} 또는
 * 프롬프트 캐시 적용 시 {@code cache_control} 을 포함.
 */
public record AiProxySystemContent(
        String type,
        String text,
        @SerializedName("cache_control") AiProxyCacheControl cacheControl
) {

    /**
     * A plain block without cache control. Use textCached to mark a prompt cache point.
     */
    public static AiProxySystemContent text(String text) {
        return new AiProxySystemContent("text", text, null);
    }

    /** ephemeral cache control 을 붙인 텍스트 블록. */
    public static AiProxySystemContent textCached(String text) {
        return new AiProxySystemContent("text", text, AiProxyCacheControl.ephemeral());
    }
}
