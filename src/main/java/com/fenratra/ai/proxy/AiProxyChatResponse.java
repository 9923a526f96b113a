/*
 * Chat response from asaiproxy as Gson maps it, with snake_case fields bound through
 * SerializedName. getText, getToolUses and hasToolUses each scan the content blocks by their type
 * string. The nested Usage and CreditInfo records are what AiUsageLogger writes out. Usage keeps
 * the cache counts as boxed Integers so that an absent field is null, not 0.
 */
package com.fenratra.ai.proxy;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat APIレスポンス。
 */
public record AiProxyChatResponse(
        String id,
        String type,
        String role,
        String model,
        List<AiProxyContentBlock> content,
        @SerializedName("stop_reason") String stopReason,
        @SerializedName("stop_sequence") String stopSequence,
        Usage usage,
        @SerializedName("credit_info") CreditInfo creditInfo
) {
    // テキストブロックを連結して返す
    public String getText() {
        // Joins the text of every "text" block in order with no separator, skipping null text.
        // Missing content gives an empty string.
        if (content == null) return "";
        StringBuilder sb = new StringBuilder();
        for (AiProxyContentBlock b : content) {
            if ("text".equals(b.type()) && b.text() != null) {
                sb.append(b.text());
            }
        }
        return sb.toString();
    }

    // tool_useブロックを抽出する
    public List<AiProxyContentBlock> getToolUses() {
        // Returns a new list on each call. It is empty, not null, when content is missing or holds
        // no tool_use blocks, so changing it does not affect the response.
        List<AiProxyContentBlock> result = new ArrayList<>();
        if (content == null) return result;
        for (AiProxyContentBlock b : content) {
            if ("tool_use".equals(b.type())) result.add(b);
        }
        return result;
    }

    // コンテンツに tool_use ブロックがあるかを返す
    public boolean hasToolUses() {
        // Stops at the first tool_use block instead of building a list as getToolUses does.
        if (content == null) return false;
        for (AiProxyContentBlock b : content) {
            if ("tool_use".equals(b.type())) return true;
        }
        return false;
    }

    // 使用量
    public record Usage(
            @SerializedName("input_tokens") int inputTokens,
            @SerializedName("output_tokens") int outputTokens,
            // フィールドが省略された場合はnull
            @SerializedName("cache_creation_input_tokens") Integer cacheCreationInputTokens,
            @SerializedName("cache_read_input_tokens") Integer cacheReadInputTokens
    ) {}

    // クレジット使用量情報
    public record CreditInfo(
            @SerializedName("credits_consumed") long creditsConsumed,
            @SerializedName("credits_remaining") long creditsRemaining,
            @SerializedName("credits_limit") long creditsLimit
    ) {}
}
