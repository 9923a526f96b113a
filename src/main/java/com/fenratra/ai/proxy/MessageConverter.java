package com.fenratra.ai.proxy;

import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.ToolCall;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 세션 메시지를 프록시 대화 메시지로 변환한다.
 *
 * <p>도구 호출 인자(JSON 문자열) 파싱에 실패하면 경고를 남기고 빈 {@link JsonObject} 를 쓴다.
 */
public final class MessageConverter {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(MessageConverter.class);

    private MessageConverter() {
        // no instance
    }

    /** 메시지 리스트를 aiproxy 대화 메시지 리스트로 변환. */
    public static List<AiProxyMessage> fromMessages(List<Message> messages, User user) {
        List<AiProxyMessage> history = new ArrayList<>();
        // Order is preserved, so each tool result stays after the assistant turn holding its
        // tool_use. A null list throws.
        for (Message m : messages) {
            history.add(toAiProxy(m, user));
        }
        return history;
    }

    /**
     * 단일 메시지를 aiproxy 대화 메시지로 변환.
     *
     * <ul>
     *   <li>{@code tool} role → user[tool_result]</li>
     *   <li>{@code assistant} role → text + tool_use 블록들</li>
     *   <li>그 외 → user[text]</li>
     * </ul>
     */
    public static AiProxyMessage toAiProxy(Message m, User user) {
        String role = m.role();

        // A tool result is sent as a user turn that references toolCallId. Null content becomes
        // "".
        if ("tool".equals(role)) {
            return AiProxyMessage.userToolResult(
                    m.toolCallId(),
                    m.content() != null ? m.content() : "");
        }

        if ("assistant".equals(role)) {
            List<AiProxyContentBlock> blocks = new ArrayList<>();
            String text = m.content() != null ? m.content() : "";
            // Empty text is left out. An assistant turn with only tool calls has only tool_use
            // blocks, and one with neither has an empty content list.
            if (!StringUtil.isEmpty(text)) {
                blocks.add(AiProxyContentBlock.text(text));
            }
            if (m.toolCalls() != null) {
                for (ToolCall tc : m.toolCalls()) {
                    // Arguments that cannot be parsed become {}, so the turn is still sent with
                    // its tool_use id intact.
                    JsonObject input = parseArgs(tc.arguments(), tc.id(), user);
                    blocks.add(AiProxyContentBlock.toolUse(tc.id(), tc.name(), input));
                }
            }
            return AiProxyMessage.assistant(blocks);
        }

        // Any other role, including null, becomes a user text turn.
        return AiProxyMessage.user(m.content() != null ? m.content() : "");
    }

    /** 도구 호출 인자(JSON 문자열) 파싱. 비었거나 파싱 실패 시 빈 객체. */
    public static JsonObject parseArgs(String arguments, String toolCallId, User user) {
        if (StringUtil.isEmpty(arguments)) {
            return new JsonObject();
        }
        try {
            JsonObject o = JsonUtil.fromJson(arguments, JsonObject.class);
            // A literal JSON null parses to null and is also mapped to an empty object.
            return o != null ? o : new JsonObject();
        } catch (JsonSyntaxException e) {
            LOGGER.warn("Failed to parse tool call args", user, null, e, "id", toolCallId);
            return new JsonObject();
        }
    }

    /** JSON 객체를 문자열로 — null 이면 {@code "{}"}. */
    public static String jsonOrEmpty(JsonObject input) {
        // Null gives the text "{}", matching the empty object that parseArgs returns on failure.
        return input != null ? JsonUtil.toJsonString(input) : "{}";
    }
}
