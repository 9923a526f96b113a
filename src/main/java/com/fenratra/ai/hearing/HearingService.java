/*
 * Drives the hearing conversation. The system prompt has the catalog index inserted, and a tool
 * registry holds the catalog, metadata and flow generation tools. The base conversation service
 * calls handleToolTurn for each tool-use response. That method writes calls and results to both
 * the proxy history and the session entries, and ends the turn only when generateFlow succeeds. A
 * final text response is parsed as JSON into a message and optional form. Once the entries hold a
 * generateFlow tool entry, later generateFlow calls get a failure result without running.
 */
package com.fenratra.ai.hearing;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.error.OutputParseException;
import com.fenratra.ai.feature.AbstractAiConversationService;
import com.fenratra.ai.feature.AiToolLoop;
import com.fenratra.ai.hearing.catalog.Catalog;
import com.fenratra.ai.hearing.catalog.CatalogReadTool;
import com.fenratra.ai.hearing.flow.FlowGenerationService;
import com.fenratra.ai.hearing.flow.GenerateFlowTool;
import com.fenratra.ai.hearing.flow.GeneratedToolResult;
import com.fenratra.ai.hearing.metadata.ConnectionMetadataTool;
import com.fenratra.ai.hearing.metadata.CsvMetadataTool;
import com.fenratra.ai.hearing.metadata.ExcelMetadataTool;
import com.fenratra.ai.hearing.metadata.ExcelSheetInfoTool;
import com.fenratra.ai.hearing.metadata.FileListTool;
import com.fenratra.ai.hearing.metadata.GoogleSheetsMetadataTool;
import com.fenratra.ai.hearing.metadata.KintoneMetadataTool;
import com.fenratra.ai.hearing.metadata.PlatioMetadataTool;
import com.fenratra.ai.hearing.metadata.RdbMetadataTool;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.prompt.PromptTemplateLoader;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.proxy.MessageConverter;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.session.ToolCall;
import com.fenratra.ai.tool.ToolRegistry;
import com.fenratra.ai.tool.ToolResult;
import com.fenratra.ai.util.JsonText;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class HearingService
        extends AbstractAiConversationService<HearingContext, HearingService.HearingTurnResult> {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(HearingService.class);
    private static final String SYSTEM_PROMPT_PATH = "prompts/system-prompt-hearing.md";

    /** ヒアリングターンの結果 (ユーザーへ返す メッセージ + 任意の選択フォーム + 生成結果)。 */
    public record HearingTurnResult(String message, Form form, FlowGenerationService.GenerationResult generationResult, List<Message> historyEntries) {

        /**
         * 生成結果が無く、履歴に generateFlow 試行がある場合に true。
         */
        public boolean flowGenerationFailed() {
            // True for a failed or short-circuited attempt; false when no generateFlow tool entry
            // exists, or when generation succeeded.
            return this.generationResult == null && hasAttemptedGeneration(this.historyEntries);
        }
    }

    /** ヒアリング AI が返す選択フォーム (multi で択一/複数を区別)。 */
    public record Form(String kind, List<String> choiceOptions, boolean multi) {

        public boolean isChoice() {
            // A null or empty option list means no form is shown, even when kind is "choice".
            return "choice".equals(this.kind)
                    && this.choiceOptions != null
                    && !this.choiceOptions.isEmpty();
        }
    }

    /** ヒアリング AI の出力スキーマ。 */
    public record HearingTurnOutput(String message, Form form) {
        /**
         * Null becomes an empty string, which parseHearingTurnOutput still rejects as a missing
         * message.
         */
        public HearingTurnOutput {
            // message は null にしない
            if (message == null) message = "";
        }
    }

    public HearingService(
            AiProxyClient client,
            Catalog catalog,
            RdbMetadataTool rdbMetadataTool,
            ConnectionMetadataTool connectionMetadataTool,
            FileListTool fileListTool,
            CsvMetadataTool csvMetadataTool,
            ExcelMetadataTool excelMetadataTool,
            PlatioMetadataTool platioMetadataTool,
            KintoneMetadataTool kintoneMetadataTool,
            GoogleSheetsMetadataTool googleSheetsMetadataTool,
            FlowGenerationService flowGenerationService,
            int maxToolIterations,
            int maxTokens,
            Double temperature,
            String modelName) {
        // The prompt is loaded once per service, with its {indexContent} placeholder replaced by
        // the catalog index.
        super(client,
                buildRegistry(catalog, rdbMetadataTool, connectionMetadataTool, fileListTool, csvMetadataTool, excelMetadataTool,
                        platioMetadataTool, kintoneMetadataTool, googleSheetsMetadataTool, flowGenerationService),
                PromptTemplateLoader.loadPrompt(SYSTEM_PROMPT_PATH).replace("{indexContent}", catalog.getCatalogIndex()),
                maxToolIterations,
                maxTokens,
                temperature,
                modelName,
                "hearing");
    }

    private static ToolRegistry<HearingContext> buildRegistry(
            Catalog catalog,
            RdbMetadataTool rdbMetadataTool,
            ConnectionMetadataTool connectionMetadataTool,
            FileListTool fileListTool,
            CsvMetadataTool csvMetadataTool,
            ExcelMetadataTool excelMetadataTool,
            PlatioMetadataTool platioMetadataTool,
            KintoneMetadataTool kintoneMetadataTool,
            GoogleSheetsMetadataTool googleSheetsMetadataTool,
            FlowGenerationService flowGenerationService) {
        ToolRegistry<HearingContext> registry = new ToolRegistry<>();
        // Register returns the registry for chaining. GenerateFlowTool wraps the generation
        // service, and ExcelSheetInfoTool is created here rather than passed in.
        registry.register(new GenerateFlowTool(flowGenerationService))
                .register(new CatalogReadTool<>(catalog))
                .register(connectionMetadataTool)
                .register(rdbMetadataTool)
                .register(fileListTool)
                .register(csvMetadataTool)
                .register(excelMetadataTool)
                .register(new ExcelSheetInfoTool())
                .register(platioMetadataTool)
                .register(kintoneMetadataTool)
                .register(googleSheetsMetadataTool);
        return registry;
    }

    @Override
    protected HearingContext createContext(
            User user, List<Message> clientMessages, List<Message> entries, String sessionId, SessionAttributes sessionAttributes) {
        return new HearingContext(user, clientMessages, entries, sessionId, sessionAttributes);
    }

    @Override
    protected HearingTurnResult handleToolTurn(
            AiProxyChatResponse resp, List<AiProxyMessage> history, List<Message> entries, HearingContext ctx)
            throws AiException {

        // Each tool-use block becomes a ToolCall, with its input serialized to JSON or left empty.
        List<AiProxyContentBlock> toolUses = resp.getToolUses();
        String text = resp.getText();
        List<ToolCall> calls = new ArrayList<>();
        for (AiProxyContentBlock block : toolUses) {
            calls.add(new ToolCall(block.id(), block.name(), MessageConverter.jsonOrEmpty(block.input())));
        }
        // The assistant turn is recorded before any tool runs, so each tool result follows its
        // call in both the history and the entries.
        history.add(AiProxyMessage.assistant(resp.content()));
        entries.add(Message.assistantWithToolCalls(text, calls));

        GeneratedToolResult generated = null;
        for (AiProxyContentBlock block : toolUses) {
            ToolResult result;
            // generateFlow が既に試行済みなら再実行せず、失敗結果で短絡する。
            if (hasAttemptedGeneration(entries) && GenerateFlowTool.TOOL_NAME.equals(block.name())) {
                LOGGER.warn("Duplicate generateFlow call short-circuited", ctx.user(), ctx.sessionId());
                result = new GeneratedToolResult(FlowGenerationService.GenerationResult.failure("Already attempted generation in this hearing turn. Continue hearing instead."));
            } else {
                // Every other tool is dispatched by name through the registry with this turn's
                // context.
                result = registry().invoke(block.name(), block.input(), ctx);
            }
            // An infrastructure error from generation aborts the turn by throwing, before this
            // block's result is recorded.
            if (result instanceof GeneratedToolResult gen && gen.infraError() != null) {
                throw gen.infraError();
            }
            // The result is stored under the block id in both lists so the model can match it to
            // its call.
            history.add(AiProxyMessage.userToolResult(block.id(), result.entryContent()));
            entries.add(Message.tool(block.id(), block.name(), result.entryContent()));
            // Only the first generation result is kept, so a later short-circuited failure cannot
            // replace a real attempt.
            if (result instanceof GeneratedToolResult gen && generated == null) {
                generated = gen;
            }
        }

        if (generated != null) {
            FlowGenerationService.GenerationResult generation = generated.result();
            // On success the turn ends at once with an empty message and no form; the orchestrator
            // returns the flow XML instead.
            if (generation.success()) {
                // 生成成功時は空テキスト + 生成結果でターンを終える。
                return new HearingTurnResult("", null, generation, entries);
            }
            // 生成失敗時は理由を履歴に追加してループを続ける。
            String msg = "[System] Flow generation was not possible. Reason: " + generation.reason();
            // The failure reason is added as a user message in both lists so the next model call
            // sees it and can continue hearing.
            history.add(AiProxyMessage.user(msg));
            entries.add(new Message("user", msg));
        }
        // Null tells the tool loop to call the model again with the extended history.
        return null; // tool ターンは終端していない → ループ継続
    }

    @Override
    protected HearingTurnResult onFinalText(String text, List<Message> entries) throws AiException {
        // Parsing happens before the text is recorded, so a parse failure throws and leaves this
        // text out of the entries.
        HearingTurnOutput parsed = parseHearingTurnOutput(text);
        // The raw text is stored rather than the parsed message, keeping the full JSON in the
        // session history.
        entries.add(new Message("assistant", text));
        return new HearingTurnResult(parsed.message(), parsed.form(), null, entries);
    }

    @Override
    protected AiToolLoop.FinalTextHandler<HearingTurnResult> parseGiveUpHandler(List<Message> entries) {
        // Fallback used when parsing gives up: the raw text becomes the user-facing message, with
        // no form and no generation result.
        return text -> {
            entries.add(new Message("assistant", text));
            return new HearingTurnResult(text, null, null, entries);
        };
    }

    /**
     * 渡された履歴に generateFlow の試行があるか。
     */
    private static boolean hasAttemptedGeneration(List<Message> entries) {
        // Scans every entry; one tool entry named generateFlow is enough, whether that attempt
        // succeeded or failed.
        for (Message e : entries) {
            if ("tool".equals(e.role()) && GenerateFlowTool.TOOL_NAME.equals(e.toolName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * ヒアリング AI の最終テキスト (message + form の JSON) をパースする。
     */
    private HearingTurnOutput parseHearingTurnOutput(String text) throws OutputParseException {
        // Null or empty output fails immediately, before any JSON extraction.
        if (StringUtil.isEmpty(text)) {
            throw new OutputParseException("Hearing AI returned empty response");
        }
        String json = JsonText.extractJsonObject(text, "message");
        try {
            HearingTurnOutput output = JsonUtil.fromJson(json, HearingTurnOutput.class);
            if (output == null) {
                throw new OutputParseException("Hearing AI returned null response: " + text);
            }
            // A parsed object with an empty message is rejected, which also covers a null message
            // normalized to "".
            if (StringUtil.isEmpty(output.message())) {
                throw new OutputParseException("Hearing AI returned JSON without a message: " + text);
            }
            return output;
        } catch (JsonSyntaxException e) {
            throw new OutputParseException("Hearing AI returned malformed JSON: " + text, e);
        }
    }
}
