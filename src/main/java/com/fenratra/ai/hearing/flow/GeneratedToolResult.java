/*
 * Tool result that shows the AI only a success flag, while the generation result and any
 * AiException to propagate travel in the record components.
 */
package com.fenratra.ai.hearing.flow;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.tool.ToolResult;

/**
 * 生成ツールの{@link ToolResult}。AIへは{@code {"success":bool}}のみを返し、
 * 生成結果は{@link #result()}、伝播すべきエラーは{@link #infraError()}で運ぶ。
 */
public record GeneratedToolResult(FlowGenerationService.GenerationResult result, AiException infraError)
        implements ToolResult {

    /** 伝播エラーの無い結果。 */
    public GeneratedToolResult(FlowGenerationService.GenerationResult payload) {
        this(payload, null);
    }

    @Override
    public String entryContent() {
        // A null result, as with propagated errors, reports false.
        return (result != null && result.success()) ? "{\"success\":true}" : "{\"success\":false}";
    }
}
