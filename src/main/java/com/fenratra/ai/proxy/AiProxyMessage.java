package com.fenratra.ai.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Anthropic Messages API 의 한 턴.
 *
 * <p>{@code role} 은 "user" 또는 "assistant". {@code content} 는 항상 block 리스트.
 */
public record AiProxyMessage(String role, List<AiProxyContentBlock> content) {

    /** 사용자 텍스트 메시지. */
    public static AiProxyMessage user(String text) {
        return new AiProxyMessage("user", Collections.singletonList(AiProxyContentBlock.text(text)));
    }

    /**
     * 사용자 메시지(role=user) 에 tool_result content block 하나만 담은 턴.
     */
    public static AiProxyMessage userToolResult(String toolUseId, String content) {
        return new AiProxyMessage("user", Collections.singletonList(AiProxyContentBlock.toolResult(toolUseId, content)));
    }

    /** 어시스턴트 응답 (text + tool_use 등). null 이면 빈 리스트. 입력 리스트는 복사한다. */
    public static AiProxyMessage assistant(List<AiProxyContentBlock> blocks) {
        // Copying detaches the message from later changes to the caller's list. A null input
        // becomes an empty list, which withTrailingCacheControl returns unchanged.
        return new AiProxyMessage("assistant", blocks != null ? new ArrayList<>(blocks) : new ArrayList<>());
    }

    public static AiProxyMessage assistantText(String text) {
        return new AiProxyMessage("assistant", Collections.singletonList(AiProxyContentBlock.text(text)));
    }

    /**
     * 이 메시지의 마지막 block 에 cache control 을 붙인 새 메시지를 반환 (원본 불변).
     * content 가 없거나 비어 있으면 자기 자신을 그대로 반환한다.
     */
    public AiProxyMessage withTrailingCacheControl() {
        if (content == null || content.isEmpty()) {
            return this;
        }
        // Copy first: content may be an immutable singleton list from the factories, and the
        // original message must stay unchanged.
        List<AiProxyContentBlock> blocks = new ArrayList<>(content);
        int last = blocks.size() - 1;
        // Only the last block is marked. For example, with blocks [text, tool_use], only the
        // tool_use block gets cache control.
        blocks.set(last, blocks.get(last).withCacheControl());
        return new AiProxyMessage(role, blocks);
    }
}
