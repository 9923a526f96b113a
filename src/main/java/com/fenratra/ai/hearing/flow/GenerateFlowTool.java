/*
 * Registers the generateFlow tool, which turns the conversation so far into a flow through
 * FlowGenerationService when the AI calls it. The handler joins the client messages with the
 * entries produced in this session. It passes them to generate together with the user, the session
 * id and the LOCALE_ATTR session value. Every outcome is wrapped in a GeneratedToolResult, which
 * holds one of three things: the service result, a failure result for business errors, or a null
 * result carrying the AiException for infrastructure and terminal errors.
 */
package com.fenratra.ai.hearing.flow;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionAttributeKey;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * ヒアリング完了後のフロー生成指示（{@code generateFlow}）。
 *
 * <p>会話（クライアントのメッセージとこれまでのエントリ）から{@link FlowGenerationService}でフローを生成する。
 *
 * <p>制御フロー：業務エラーは失敗結果を返してセッションを継続し、AIインフラ障害と終端系のエラーは
 * {@link GeneratedToolResult#infraError()}に載せて返す（{@link AiException#getCode()}の分類に基づく）。
 */
public class GenerateFlowTool implements ToolModule<HearingContext> {

    public static final String TOOL_NAME = "generateFlow";

    /** セッション属性キー：リクエストのロケールを生成処理へ運ぶ。 */
    public static final SessionAttributeKey<String> LOCALE_ATTR =
            new SessionAttributeKey<>("hearing.locale", String.class);

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(GenerateFlowTool.class);

    private final FlowGenerationService _generation;

    public GenerateFlowTool(FlowGenerationService generation) {
        _generation = generation;
    }

    /** 引数：AIが指定する承認要約（内容は検証しない）。 */
    public record GenerateFlowParams(
            @Schema(description = "ユーザー承認の要約 (例: \"ユーザーが承認したためフローを生成する\")",
                            required = true)
                    String ack) {}

    @Override
    public void registerInto(ToolRegistry<HearingContext> registry) {
        registry.tool(TOOL_NAME,
                "ヒアリング完了後、ユーザーの明示的な承認が得られたターンでのみ呼び出す。"
                        + "このツール呼び出しを契機にフローが生成される。承認前に呼んではいけない。",
                GenerateFlowParams.class,
                (params, ctx) -> {
                    // Copying into a new list leaves the context's message list unchanged when the
                    // session entries are appended, and keeps client messages ahead of the
                    // entries.
                    List<Message> full = new ArrayList<>(ctx.clientMessages());
                    full.addAll(ctx.entriesSoFar());
                    try {
                        FlowGenerationService.GenerationResult result = _generation.generate(full, ctx.user(),
                                ctx.sessionId(), ctx.sessionAttributes().get(LOCALE_ATTR));
                        return new GeneratedToolResult(result);
                    } catch (AiException e) {
                        // These errors are neither logged nor turned into a failure result here;
                        // the exception is carried in infraError, while the AI still sees success
                        // false.
                        if (e.getCode().isInfrastructure() || e.getCode().isTerminal()) {
                            return new GeneratedToolResult(null, e);
                        }
                        // Any other code counts as a business error: it is logged with its code
                        // and becomes a failure result, so the session continues.
                        LOGGER.warn("Flow generation failed", ctx.user(), ctx.sessionId(), e,
                                "error_code", e.getCode());
                        return new GeneratedToolResult(FlowGenerationService.GenerationResult.failure(
                                "generation failed: " + e.getMessage()));
                    }
                });
    }
}
