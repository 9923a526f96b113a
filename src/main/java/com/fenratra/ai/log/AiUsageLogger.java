/*
 * Builds one info-level log line per successful AI proxy call and writes it through a logger
 * obtained from AiLoggerFactory. logUsage first asks AiLogFormat to write the common fields, then
 * adds token counts, credit figures, elapsed time, tool names and the stop reason, in that order.
 * Each helper writes nothing when its part of the response is missing, so the line only carries
 * the keys the response supplies. Any failure while building or writing the line is swallowed, so
 * logging never changes the outcome of the AI call.
 */
package com.fenratra.ai.log;

import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiUsageContext;
import com.infoteria.fenratra.log.Logger;
import com.infoteria.fenratra.util.StringUtil;

import java.util.List;

// 機能説明: AI呼び出しの成功時に呼び出し時間・トークン数・クレジット消費量を記録する小さなログ記録クラス
public final class AiUsageLogger {
    private static final Logger LOGGER = AiLoggerFactory.createLogger("com.fenratra.ai.AiUsageLogger");

    private AiUsageLogger() {}

    /**
     * AI API呼び出しの成功時にトークン数・クレジット消費量・呼び出し時間を記録する。
     * ログ書き込み時のエラーはスローせずに無視する。
     * @param ctx AI呼び出しのコンテキスト
     * @param callIndex 同一リクエスト内のAPI呼び出し番号
     * @param requestId リクエスト内のログ相関ID
     * @param request API呼び出しに使用したリクエスト
     * @param response 成功したAPIレスポンス
     * @param elapsedMillis API呼び出しの経過時間（ミリ秒）
     */
    public static void logUsage(AiUsageContext ctx, int callIndex, String requestId, AiProxyChatRequest request,
            AiProxyChatResponse response, long elapsedMillis) {
        // Catching Throwable also covers a null response, whose first accessor call would throw a
        // NullPointerException, so a bad argument only loses the log line.
        try {
            // Returns before any string building when info logging is off, so a disabled logger
            // costs only this check.
            if (!LOGGER.isInfoEnabled()) {
                return;
            }
            StringBuilder sb = new StringBuilder(512);
            AiLogFormat.appendCommon(sb, ctx, callIndex, requestId, request);
            appendTokens(sb, response.usage());
            appendCreditInfo(sb, response.creditInfo());
            sb.append(" response_time_ms=").append(elapsedMillis);
            appendToolUses(sb, response);
            appendStopReason(sb, response.stopReason());
            LOGGER.info(sb.toString());
        } catch (Throwable ignored) {
            // ログ書き込み時のエラーは呼び出し元へ伝播させない
        }
    }

    // 機能説明: 利用可能な場合にトークン利用情報を出力する
    private static void appendTokens(StringBuilder sb, AiProxyChatResponse.Usage usage) {
        if (usage == null) {
            return;
        }
        sb.append(" input_tokens=").append(usage.inputTokens());
        sb.append(" output_tokens=").append(usage.outputTokens());
        // A missing cache count is written as 0 so the key is always present. For input 1200,
        // output 300, creation null and read 800 the text is " input_tokens=1200 output_tokens=300
        // cache_creation_input_tokens=0 cache_read_input_tokens=800".
        sb.append(" cache_creation_input_tokens=").append(usage.cacheCreationInputTokens() != null ? usage.cacheCreationInputTokens() : 0);
        sb.append(" cache_read_input_tokens=").append(usage.cacheReadInputTokens() != null ? usage.cacheReadInputTokens() : 0);
    }

    // 機能説明: 利用可能な場合にクレジット利用情報を出力する
    private static void appendCreditInfo(StringBuilder sb, AiProxyChatResponse.CreditInfo info) {
        if (info == null) {
            return;
        }
        sb.append(" credits_consumed=").append(info.creditsConsumed());
        sb.append(" credits_remaining=").append(info.creditsRemaining());
        sb.append(" credits_limit=").append(info.creditsLimit());
    }

    // 機能説明: AIレスポンスに含まれるツール利用名を出力する
    private static void appendToolUses(StringBuilder sb, AiProxyChatResponse response) {
        List<AiProxyContentBlock> tools = response.getToolUses();
        if (tools == null || tools.isEmpty()) {
            return;
        }
        // Names are joined by commas with no spaces, and a tool with a null name leaves an empty
        // slot. For tools "search" and null the text is " tool_uses=[search,]".
        sb.append(" tool_uses=[");
        for (int i = 0; i < tools.size(); i++) {
            if (i > 0) sb.append(',');
            String name = tools.get(i).name();
            sb.append(name != null ? AiLogFormat.sanitize(name) : "");
        }
        sb.append(']');
    }

    // 機能説明: APIから指定された場合に停止理由を出力する
    private static void appendStopReason(StringBuilder sb, String stopReason) {
        if (StringUtil.isEmpty(stopReason)) {
            return;
        }
        // The stop reason comes from the API response, so it passes through AiLogFormat.sanitize
        // like the tool names before it enters the line.
        sb.append(" stop_reason=").append(AiLogFormat.sanitize(stopReason));
    }
}
