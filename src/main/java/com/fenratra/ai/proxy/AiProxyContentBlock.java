/*
 * One content block for messages and responses, covering text, tool_use and tool_result in a
 * single record. The fields a given type does not use are left null. The static factories fill in
 * the right fields for each type. withCacheControl returns a copy that carries an ephemeral
 * cache_control marker.
 */
package com.fenratra.ai.proxy;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public record AiProxyContentBlock(
        String type,
        // text
        String text,
        // tool_use
        String id,
        String name,
        JsonObject input,
        // tool_result
        @SerializedName("tool_use_id") String toolUseId,
        Object content,
        // キャッシュ制御
        @SerializedName("cache_control") AiProxyCacheControl cacheControl
) {
    /**
     * Builds a "text" block in which only the text field is set.
     */
    public static AiProxyContentBlock text(String text) {
        return new AiProxyContentBlock("text", text, null, null, null, null, null, null);
    }

    public static AiProxyContentBlock toolUse(String id, String name, JsonObject input) {
        // Builds a "tool_use" block with id, name and JSON input, which getToolUses and
        // AiUsageLogger later read by the "tool_use" type.
        return new AiProxyContentBlock("tool_use", null, id, name, input, null, null, null);
    }

    public static AiProxyContentBlock toolResult(String toolUseId, String content) {
        // The content component is typed Object, and this factory stores a String in it.
        return new AiProxyContentBlock("tool_result", null, null, null, null, toolUseId, content, null);
    }

    // ephemeralのcache_controlを付与したブロックを返す。既に設定済みの場合は自身を返す
    public AiProxyContentBlock withCacheControl() {
        // A block that already carries cache control is returned unchanged, even if that control
        // is not ephemeral.
        if (cacheControl != null) return this;
        return new AiProxyContentBlock(type, text, id, name, input, toolUseId, content, AiProxyCacheControl.ephemeral());
    }

    @SerializedName("tool_use_id")
    public String toolUseId() { return toolUseId; }

    @SerializedName("cache_control")
    public AiProxyCacheControl cacheControl() { return cacheControl; }
}
