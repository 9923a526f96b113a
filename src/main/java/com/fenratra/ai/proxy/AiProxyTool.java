package com.fenratra.ai.proxy;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Messages API 도구 정의.
 *
 * <p>{@code input_schema} 는 JSON Schema. Java 필드 {@code inputSchema} 는
 * {@code input_schema} 로 직렬화된다.
 */
public record AiProxyTool(
        String name,
        String description,
        @SerializedName("input_schema") JsonObject inputSchema
) {

}
