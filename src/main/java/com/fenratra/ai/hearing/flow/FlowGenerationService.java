/*
 * Turns a hearing conversation into flow XML by asking an AI model for a JSON flow description,
 * converting and validating it, and re-asking the model with the validation errors until it passes
 * or the repair budget runs out. generate first reduces the hearing history to one user message:
 * the plain conversation plus metadata sections rebuilt from earlier tool calls.
 * collectToolInvocations pairs those calls with their results by call id, and the per-source
 * builders key them by connection, file, sheet or app. The same pairing feeds the Platio and
 * Kintone indexes that FlowXfpBuilder uses when converting the returned FlowIr. Templates, the
 * system prompt and the loop spec are built once in the constructor and reused by every request.
 */
package com.fenratra.ai.hearing.flow;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.error.OutputParseException;
import com.fenratra.ai.feature.AiToolLoop;
import com.fenratra.ai.hearing.catalog.Catalog;
import com.fenratra.ai.hearing.catalog.CatalogReadTool;
import com.fenratra.ai.hearing.flow.pdf.ExcelTemplateReader;
import com.fenratra.ai.hearing.flow.xfp.FlowIr;
import com.fenratra.ai.hearing.flow.xfp.FlowXfpBuilder;
import com.fenratra.ai.hearing.flow.xfp.KintoneMetadataIndex;
import com.fenratra.ai.hearing.flow.xfp.PlatioMetadataIndex;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.prompt.PromptTemplateLoader;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.proxy.AiProxySystemContent;
import com.fenratra.ai.proxy.AiUsageContext;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.ToolCall;
import com.fenratra.ai.tool.ToolRegistry;
import com.fenratra.ai.tool.ToolResult;
import com.fenratra.ai.util.AiText;
import com.fenratra.ai.util.JsonText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * ヒアリング履歴からフローXMLを生成するサービス。
 *
 * <p>1リクエストあたりの実行フロー:
 *
 * <ol>
 *   <li>ヒアリング履歴とツール呼び出し結果のメタデータを user メッセージへ整形</li>
 *   <li>{@code listPlatioCollections} / {@code getPlatioFields} と {@code getKintoneFields} の呼び出し履歴から
 *       メタデータインデックスを構築</li>
 *   <li>{@link AiToolLoop} で AI を呼び出し {@code {success, flow?, reason?}} JSON を得る。
 *       AI は生成時に Catalog 参照ツールを呼び出せる</li>
 *   <li>{@code success=true} の場合:
 *     <ol>
 *       <li>FlowIr → FlowXML に変換して検証</li>
 *       <li>成功ならフローXMLを返却</li>
 *       <li>失敗ならエラー一覧を user メッセージとして再送しリトライ（最大N回）。
 *           リトライ中も AI は引き続き Catalog 参照ツールを使える</li>
 *     </ol>
 *   </li>
 *   <li>{@code success=false} の場合: {@code reason} を含む失敗を返却</li>
 * </ol>
 */
public class FlowGenerationService
{

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(FlowGenerationService.class);

    private static final String SYSTEM_PROMPT_PATH = "prompts/system-prompt-generation.md";

    private final AiProxyClient _client;

    /**
     * Holds only the catalog read tool registered in the constructor. The context type is Void,
     * and every invocation passes null for it.
     */
    private final ToolRegistry<Void> _registry;

    /**
     * Fixed per instance: model, cached system prompt, tool specs and limits, so each generate
     * call and each repair round uses the same settings.
     */
    private final AiToolLoop.Spec _spec;

    private final FlowXfpBuilder _xfpBuilder;

    /**
     * Number of repair rounds allowed after the first attempt. A value of 0 means a single AI
     * answer that fails validation is returned as a failure at once.
     */
    private final int _maxRepairAttempts;

    private static final String RDB_METADATA_SECTION_PATH = "prompts/rdb-metadata-section.md";

    private static final String CSV_METADATA_SECTION_PATH = "prompts/csv-metadata-section.md";

    private static final String EXCEL_METADATA_SECTION_PATH = "prompts/excel-metadata-section.md";

    private static final String PLATIO_METADATA_SECTION_PATH = "prompts/platio-metadata-section.md";

    private static final String KINTONE_METADATA_SECTION_PATH = "prompts/kintone-metadata-section.md";

    private static final String GOOGLE_METADATA_SECTION_PATH = "prompts/google-metadata-section.md";


    /**
     * Section templates are loaded once here. Each holds placeholders such as {getCsvColumnsJson}
     * that the matching build*MetadataSection method fills per request.
     */
    private final String _rdbMetadataTemplate;

    private final String _csvMetadataTemplate;

    private final String _excelMetadataTemplate;

    private final String _platioMetadataTemplate;

    private final String _kintoneMetadataTemplate;

    private final String _googleMetadataTemplate;

    public FlowGenerationService(
            AiProxyClient client, Catalog catalog,
            int maxToolIterations, int maxTokens, Double temperature, String modelName,
            int maxRepairAttempts
	)
    {
        _client = client;

        _registry = new ToolRegistry<>();
        // This is the only tool the generation model can call, both on the first attempt and
        // during repairs.
        _registry.register(new CatalogReadTool<>(catalog));

        // The builder gets the catalog's component and function types, so validation checks the
        // AI's flow against the same catalog the system prompt describes.
        _xfpBuilder = new FlowXfpBuilder(catalog.getComponentTypes(), catalog.getFunctionTypes());
        _maxRepairAttempts = maxRepairAttempts;

        _rdbMetadataTemplate = PromptTemplateLoader.loadPrompt(RDB_METADATA_SECTION_PATH);
        _csvMetadataTemplate = PromptTemplateLoader.loadPrompt(CSV_METADATA_SECTION_PATH);
        _excelMetadataTemplate = PromptTemplateLoader.loadPrompt(EXCEL_METADATA_SECTION_PATH);
        _platioMetadataTemplate = PromptTemplateLoader.loadPrompt(PLATIO_METADATA_SECTION_PATH);
        _kintoneMetadataTemplate = PromptTemplateLoader.loadPrompt(KINTONE_METADATA_SECTION_PATH);
        _googleMetadataTemplate = PromptTemplateLoader.loadPrompt(GOOGLE_METADATA_SECTION_PATH);

        // The system prompt already embeds the catalog index and structure, and it is marked as
        // cacheable content because it is identical for every request.
        List<AiProxySystemContent> system = List.of(
            AiProxySystemContent.textCached(buildSystemPrompt(catalog))
        );

        _spec = new AiToolLoop.Spec(
            modelName, system, _registry.specs(),
            maxTokens, temperature, maxToolIterations,
            "generation",
            AiErrorCode.UNKNOWN
        );
    }

    // ---- データモデル -------------------------------------------------

    /** AI レスポンス JSON のパース結果。{@code success} と {@code flow}/{@code reason} を保持する。 */
    public record GenerationOutput(
            Boolean success,
            FlowIr flow,
            String reason
            )
    {
    }

    /** 1回の AI 呼び出しと、それに対する解析結果。rawText は自己修復時の履歴記録用。 */
    private record Attempt(String rawText, GenerationOutput output)
    {
    }

    /**
     * success carries the XML with a null reason, and failure carries the reason with null XML.
     * The flag, not a null check, is what callers should branch on.
     */
    public record GenerationResult(boolean success, String flowXml, String reason)
    {

        public static GenerationResult success(String flowXml)
        {
            return new GenerationResult(true, flowXml, null);
        }

        public static GenerationResult failure(String reason)
        {
            return new GenerationResult(false, null, reason);
        }
    }

    // ---- ライフサイクル -----------------------------------------------

    /**
     * ヒアリング履歴からフロー定義を生成する。
     */
    public GenerationResult generate(List<Message> hearingHistory, User user, String sessionId, String locale) throws AiException
    {
        String userMessage = buildUserMessage(hearingHistory, user);
        // Both indexes are rebuilt from the same hearing history as the user message, so the
        // converter sees exactly the Platio and Kintone metadata the model was shown.
        PlatioMetadataIndex platioIndex = buildPlatioIndex(hearingHistory, user);
        KintoneMetadataIndex kintoneIndex = buildKintoneIndex(hearingHistory, user);
        ExcelTemplateReader pdfTemplates = ExcelTemplateReader.forUser(user);

        List<AiProxyMessage> history = new ArrayList<>();
        history.add(AiProxyMessage.user(userMessage));
        // A fresh random id is created per generate call, so the first attempt and every repair
        // round share one usage context.
        AiUsageContext usageCtx = new AiUsageContext(
            user, sessionId, UUID.randomUUID().toString(), "flow_generation"
        );

        int attempt = 0;
        while (true)
        {
            Attempt result = AiToolLoop.run(_client, usageCtx, _spec, history,
                (resp, hist) ->
                {
                    // Inside a tool round, the assistant turn is recorded before the tool results,
                    // so each result follows the tool use it answers.
                    hist.add(AiProxyMessage.assistant(resp.content()));
                    for (AiProxyContentBlock toolUse : resp.getToolUses())
                    {
                        // The registry resolves the tool by the name the model sent. The null is
                        // the Void context the registry was declared with.
                        ToolResult r = _registry.invoke(toolUse.name(), toolUse.input(), null);
                        hist.add(AiProxyMessage.userToolResult(toolUse.id(), r.entryContent()));
                    }
                    return null;
                },
                this::parseGenerationJson
            );

            // Boolean.TRUE.equals also treats a null flag as a decline, although
            // parseGenerationJson already rejects a null success.
            if (!Boolean.TRUE.equals(result.output().success()))
            {
                // A model may decline without a reason; a fixed placeholder text is used instead
                // so the failure result always carries a non-null reason.
                String reason = result.output().reason() != null ? result.output().reason() : "(理由不明)";
                // Only the log copy is truncated; the caller receives the full reason.
                LOGGER.warn("Flow generation declined by AI", user, sessionId, "reason", AiText.truncate(reason));
                return GenerationResult.failure(reason);
            }

            // The same indexes, locale and template reader are reused on every repair round; only
            // the FlowIr changes between rounds.
            FlowXfpBuilder.BuildResult built = _xfpBuilder.build(result.output().flow(), platioIndex, kintoneIndex, locale, pdfTemplates);
            if (built.isSuccess())
            {
                LOGGER.info("Flow generated", user, sessionId, "flow_size", built.flowXml().length(), "repair_attempts", attempt);
                return GenerationResult.success(built.flowXml());
            }

            // validation failed
            List<String> errors = built.errors();
            // attempt counts repairs already requested. For example, with _maxRepairAttempts = 2,
            // the checks run at attempt 0, 1 and 2, so the model is called three times and sent
            // two repair messages before this branch returns failure.
            if (attempt >= _maxRepairAttempts)
            {
                LOGGER.warn("Flow validation failed after max repair attempts", user, sessionId,
                    "attempts", attempt, "errors", AiText.truncate(String.join("; ", errors)));
                // Unlike the log line, the returned reason joins every error untruncated with ";
                // ".
                return GenerationResult.failure("Flow validation failed: " + String.join("; ", errors));
            }

            LOGGER.info("Flow validation failed, requesting repair", user, sessionId, "attempt", attempt + 1, "error_count", errors.size());

            // 自己修復: 前回の assistant 応答を残し、エラー一覧を user で返す
            history.add(AiProxyMessage.assistantText(result.rawText()));
            // The errors follow the model's own previous JSON, so the next round can correct that
            // answer instead of starting over.
            history.add(AiProxyMessage.user(buildRepairMessage(errors)));
            // Incremented only after a repair request has been queued, so the "repair_attempts"
            // value logged on success equals the number of repair messages sent.
            attempt++;
        }
    }

    /**
     * Converts one final model reply into an Attempt, or throws OutputParseException. An empty
     * reply, JSON that doesn't parse, a missing success flag, and success=true without a flow are
     * all rejected. success=false with no reason is accepted, and generate supplies the fallback
     * text.
     */
    private Attempt parseGenerationJson(String text) throws OutputParseException
    {
        if (StringUtil.isEmpty(text))
        {
            throw new OutputParseException("Generation AI returned empty response");
        }
        // The reply may wrap the JSON in other text, so JsonText.extractJsonObject is asked for
        // the object using the key "success" before parsing.
        String json = JsonText.extractJsonObject(text, "success");
        try
        {
            GenerationOutput out = JsonUtil.fromJson(json, GenerationOutput.class);
            // success is a boxed Boolean so that a reply lacking the field shows up here as null,
            // instead of silently defaulting to false.
            if (out == null || out.success() == null)
            {
                throw new OutputParseException("Generation AI returned malformed response: " + text);
            }
            if (out.success() && out.flow() == null)
            {
                throw new OutputParseException("Generation AI returned success=true but flow is missing: " + text);
            }
            // The raw text, not the extracted JSON, is kept so a repair round can replay the reply
            // exactly as the model wrote it.
            return new Attempt(text, out);
        }
        catch (JsonSyntaxException e)
        {
            throw new OutputParseException("Generation AI returned non-JSON response: " + text, e);
        }
    }

    /**
     * Builds the repair prompt as a fixed English header followed by one bullet per error. For
     * example, errors ["a", "b"] end the message with "- a\n- b\n". An empty list yields only the
     * header.
     */
    private static String buildRepairMessage(List<String> errors)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("[System] The generated flow failed validation. ");
        sb.append("Fix the following errors and return the corrected JSON (same output format):\n");
        for (String e : errors)
        {
            sb.append("- ").append(e).append('\n');
        }
        return sb.toString();
    }

    // ---- 会話履歴から user メッセージを組み立てる ----------------------

    /**
     * PlatioMetadataIndex をまとめて構築する。{@code listPlatioCollections} と
     * {@code getPlatioFields} の呼び出し履歴を集約して提供する。
     */
    PlatioMetadataIndex buildPlatioIndex(List<Message> hearingHistory, User user)
    {
        PlatioMetadataIndex index = new PlatioMetadataIndex();
        // Platio calls are told apart only by name, so every getPlatioFields invocation goes to
        // the else branch. Unlike buildPlatioMetadataSection, results are passed on whatever their
        // JSON shape.
        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("listPlatioCollections", "getPlatioFields"), user))
        {
            if ("listPlatioCollections".equals(inv.name()))
            {
                // stringArg returns null for a missing or JSON-null argument, and that null is
                // handed to the index as is.
                index.addCollections(stringArg(inv.args(), "connectionName"), inv.result());
            }
            else
            {
                index.addFields(stringArg(inv.args(), "connectionName"), stringArg(inv.args(), "collection"), inv.result());
            }
        }
        return index;
    }

    /** Kintone の {@code getKintoneFields} ツール呼び出し履歴から KintoneMetadataIndex を構築する。 */
    KintoneMetadataIndex buildKintoneIndex(List<Message> hearingHistory, User user)
    {
        KintoneMetadataIndex index = new KintoneMetadataIndex();
        // Each getKintoneFields invocation is added regardless of whether its result has
        // "readFields", which the metadata section requires.
        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("getKintoneFields"), user))
        {
            index.addFields(stringArg(inv.args(), "connectionName"),
                stringArg(inv.args(), "appId"),
                stringArg(inv.args(), "subtableName"),
                inv.result());
        }
        return index;
    }

    /**
     * Assembles the first user message: a conversation log of user and non-empty assistant turns,
     * followed by metadata sections in the fixed order RDB, CSV, Excel, Platio, Kintone, Google.
     * Empty sections are left out.
     */
    private String buildUserMessage(List<Message> hearingHistory, User user)
    {
        StringBuilder conversation = new StringBuilder();
        for (Message m : hearingHistory)
        {
            // Roles other than "user", "assistant" and "tool" fall through both branches and are
            // dropped from the log.
            String role = m.role();
            String content = m.content() != null ? m.content() : "";
            if ("tool".equals(role))
            {
                continue; // tool の内部表現は会話ログに含めない（メタデータセクションで別途扱う）
            }
            if ("user".equals(role))
            {
                // User turns are always kept, even with empty content, whereas assistant turns
                // with no text, such as pure tool-call turns, are skipped.
                conversation.append("user: ").append(content).append('\n');
            }
            else if ("assistant".equals(role) && !StringUtil.isEmpty(content))
            {
                conversation.append("assistant: ").append(content).append('\n');
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## ヒアリングの会話ログ\n\n").append(conversation);

        String metadataSection = buildRdbMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(metadataSection))
        {
            // Each section is separated from what precedes it by one newline. A history with no
            // usable tool calls produces only the heading and the conversation.
            sb.append('\n').append(metadataSection);
        }

        String csvSection = buildCsvMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(csvSection))
        {
            sb.append('\n').append(csvSection);
        }

        String excelSection = buildExcelMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(excelSection))
        {
            sb.append('\n').append(excelSection);
        }

        String platioSection = buildPlatioMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(platioSection))
        {
            sb.append('\n').append(platioSection);
        }

        String kintoneSection = buildKintoneMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(kintoneSection))
        {
            sb.append('\n').append(kintoneSection);
        }

        String googleSection = buildGoogleMetadataSection(hearingHistory, user);
        if (!StringUtil.isEmpty(googleSection))
        {
            sb.append('\n').append(googleSection);
        }
        return sb.toString();
    }

    /** 個々の tool 呼び出しを tool_call_id で紐づけたもの。 */
    private record ToolInvocation(String name, JsonObject args, JsonElement result)
    {
    }

    /** 指定したツール名のみを対象に、assistant.toolCalls と tool メッセージを結合する。 */
    private List<ToolInvocation> collectToolInvocations(List<Message> hearingHistory, Set<String> toolNames, User user)
    {
        // tool_call_id → (name, args) のマップ
        Map<String, String> callIdToName = new LinkedHashMap<>();
        Map<String, JsonObject> callIdToArgs = new LinkedHashMap<>();
        // tool_call_id → result（tool ロール）
        Map<String, String> callIdToResult = new LinkedHashMap<>();

        for (Message m : hearingHistory)
        {
            if ("assistant".equals(m.role()) && m.toolCalls() != null)
            {
                for (ToolCall tc : m.toolCalls())
                {
                    // The name filter runs before parsing, so arguments of unrelated tools are
                    // never parsed or logged.
                    if (tc.id() != null && toolNames.contains(tc.name()))
                    {
                        try
                        {
                            JsonObject args = JsonUtil.fromJson(tc.arguments(), JsonObject.class);
                            // Only calls with non-null parsed arguments are recorded, so every
                            // returned ToolInvocation has non-null args.
                            if (args != null)
                            {
                                // A repeated call id replaces the stored name and args but, being
                                // a LinkedHashMap key, keeps its original position.
                                callIdToName.put(tc.id(), tc.name());
                                callIdToArgs.put(tc.id(), args);
                            }
                        }
                        catch (JsonSyntaxException e)
                        {
                            LOGGER.warn("Failed to parse tool call args", user, null, e, "id", tc.id());
                        }
                    }
                }
            }
            else if ("tool".equals(m.role()) && m.toolCallId() != null)
            {
                // Results are stored for every tool, not just toolNames; only those whose id was
                // recorded above are looked up later. A missing content becomes "", and a later
                // result with the same id overwrites an earlier one.
                callIdToResult.put(m.toolCallId(), m.content() != null ? m.content() : "");
            }
        }

        List<ToolInvocation> invocations = new ArrayList<>();
        for (var e : callIdToName.entrySet())
        {
            String callId = e.getKey();
            String result = callIdToResult.get(callId);
            if (result == null)
            {
                // A call that never received a result is skipped, so an unanswered tool call
                // contributes no metadata.
                continue;
            }
            JsonElement parsed;
            try
            {
                parsed = JsonUtil.fromJson(result, JsonElement.class);
            }
            catch (JsonSyntaxException ex)
            {
                LOGGER.warn("Failed to parse tool result JSON", user, null, ex, "callId", callId);
                continue;
            }
            if (parsed == null)
            {
                continue;
            }
            invocations.add(new ToolInvocation(e.getValue(), callIdToArgs.get(callId), parsed));
        }
        return invocations;
    }

    /**
     * Returns null when the key is absent or JSON null. Otherwise Gson's getAsString is used, so a
     * numeric argument such as appId 42 comes back as "42".
     */
    private static String stringArg(JsonObject args, String key)
    {
        return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsString() : null;
    }

    /** 会話履歴から RDB ツールの呼び出し結果を集約し、メタデータJSONセクションを組み立てる。 */
    private String buildRdbMetadataSection(List<Message> hearingHistory, User user)
    {
        // Three tools feed one section. Connection details come from listConnections, tables are
        // keyed by connection, and columns are keyed by "connection.table".
        List<ToolInvocation> invocations = collectToolInvocations(hearingHistory,
                Set.of("listConnections", "listRdbTables", "getRdbColumns"), user);

        // コネクション名 → コネクション情報（全体の配列ではなく、各コネクション情報のオブジェクト）
        Map<String, JsonElement> connectionInfoAggregated = new LinkedHashMap<>();
        // コネクション名 → listRdbTables の結果
        Map<String, JsonElement> listTablesAggregated = new LinkedHashMap<>();
        // コネクション名.テーブル名 → column の結果
        Map<String, JsonElement> columnsAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : invocations)
        {
            // Results that aren't JSON arrays are ignored for all three tools, so an object result
            // from getRdbColumns never reaches the section.
            if (!inv.result().isJsonArray())
            {
                continue;
            }

            if ("listConnections".equals(inv.name()))
            {
                // コネクション一覧から各コネクションの情報を抽出
                JsonArray arr = inv.result().getAsJsonArray();
                for (JsonElement el : arr)
                {
                    if (!el.isJsonObject())
                    {
                        continue;
                    }
                    JsonObject info = el.getAsJsonObject();
                    // RDBタイプのコネクションのみを対象
                    if (info.has("type") && !info.get("type").isJsonNull()
                            && "RDBConnection".equals(info.get("type").getAsString())
                            && info.has("name") && !info.get("name").isJsonNull())
                    {
                        connectionInfoAggregated.put(info.get("name").getAsString(), info);
                    }
                }
            }
            else if ("listRdbTables".equals(inv.name()))
            {
                String connName = stringArg(inv.args(), "connectionName");
                if (connName != null)
                {
                    listTablesAggregated.put(connName, inv.result());
                }
            }
            else if ("getRdbColumns".equals(inv.name()))
            {
                String connName = stringArg(inv.args(), "connectionName");
                String tableName = stringArg(inv.args(), "tableName");
                if (connName != null && tableName != null)
                {
                    // For example, connectionName "sales" and tableName "orders" are stored under
                    // "sales.orders". Repeated calls for the same table keep only the last result.
                    columnsAggregated.put(connName + "." + tableName, inv.result());
                }
            }
        }

        // データが何もない場合はセクション自体を出さない
        if (connectionInfoAggregated.isEmpty() && listTablesAggregated.isEmpty() && columnsAggregated.isEmpty())
        {
            return "";
        }

        // Each category is serialized even when empty, so all three placeholders are always
        // replaced once any category has data.
        String connInfoJson = JsonUtil.toJsonString(connectionInfoAggregated.isEmpty()
                ? new LinkedHashMap<>() : connectionInfoAggregated);
        String listJson = JsonUtil.toJsonString(listTablesAggregated.isEmpty()
                ? new LinkedHashMap<>() : listTablesAggregated);
        String columnsJson = JsonUtil.toJsonString(columnsAggregated.isEmpty()
                ? new LinkedHashMap<>() : columnsAggregated);

        // String.replace is literal, not regex, so characters such as $ or \ in the JSON are
        // inserted unchanged.
        return _rdbMetadataTemplate
                .replace("{connectionInfoJson}", connInfoJson)
                .replace("{listRdbTablesJson}", listJson)
                .replace("{getRdbColumnsJson}", columnsJson);
    }

    /** CSVファイルのカラム情報を集約してメタデータセクションを生成する。 */
    String buildCsvMetadataSection(List<Message> hearingHistory, User user)
    {
        Map<String, JsonElement> csvAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("getCsvColumns"), user))
        {
            String filePath = stringArg(inv.args(), "filePath");
            // A CSV result counts only if it is a JSON object with a "columns" member and the call
            // named a filePath. Keys are file paths, so a later read of the same file wins.
            if (filePath != null && inv.result().isJsonObject()
                    && inv.result().getAsJsonObject().has("columns"))
            {
                csvAggregated.put(filePath, inv.result());
            }
        }

        if (csvAggregated.isEmpty())
        {
            return "";
        }

        return _csvMetadataTemplate.replace("{getCsvColumnsJson}", JsonUtil.toJsonString(csvAggregated));
    }

    /** Excelファイルのカラム情報を集約してメタデータセクションを生成する。 */
    String buildExcelMetadataSection(List<Message> hearingHistory, User user)
    {
        Map<String, JsonElement> excelAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("getExcelColumns"), user))
        {
            String filePath = stringArg(inv.args(), "filePath");
            if (filePath != null && inv.result().isJsonObject()
                    && inv.result().getAsJsonObject().has("columns"))
            {
                // キーは filePath.sheetName（sheetName がなければ filePath）にする
                JsonObject excelResult = inv.result().getAsJsonObject();
                // The sheet name is taken from the result rather than the call arguments. For
                // example, filePath "data.xlsx" with sheetName "Q1" gives the key "data.xlsx.Q1",
                // and a result without a sheet name is keyed "data.xlsx".
                String sheetName = stringArg(excelResult, "sheetName");
                String key = sheetName != null ? filePath + "." + sheetName : filePath;
                excelAggregated.put(key, inv.result());
            }
        }

        if (excelAggregated.isEmpty())
        {
            return "";
        }

        return _excelMetadataTemplate.replace("{getExcelColumnsJson}", JsonUtil.toJsonString(excelAggregated));
    }

    /** Google Sheetsのカラム情報を集約してメタデータセクションを生成する。 */
    String buildGoogleMetadataSection(List<Message> hearingHistory, User user)
    {
        Map<String, JsonElement> googleAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("getGoogleSheetColumns"), user))
        {
            // Results must be objects with "columns". The key is built from the call arguments, so
            // a call missing connectionName or spreadsheetId is dropped even when it has columns.
            if (inv.result().isJsonObject() && inv.result().getAsJsonObject().has("columns"))
            {
                String connName = stringArg(inv.args(), "connectionName");
                String spreadsheetId = stringArg(inv.args(), "spreadsheetId");
                String sheetName = stringArg(inv.args(), "sheetName");

                if (connName != null && spreadsheetId != null)
                {
                    // キーは connectionName.spreadsheetId.sheetName（sheetName は任意）にする
                    String key = connName + "." + spreadsheetId + (sheetName != null ? "." + sheetName : "");
                    googleAggregated.put(key, inv.result());
                }
            }
        }

        if (googleAggregated.isEmpty())
        {
            return "";
        }

        return _googleMetadataTemplate.replace("{getGoogleSheetColumnsJson}", JsonUtil.toJsonString(googleAggregated));
    }

    /** Platio の listPlatioCollections / getPlatioFields 呼び出し結果からメタデータJSONセクションを組み立てる。 */
    String buildPlatioMetadataSection(List<Message> hearingHistory, User user)
    {
        List<ToolInvocation> invocations = collectToolInvocations(hearingHistory,
                Set.of("listPlatioCollections", "getPlatioFields"), user);

        // コネクション名 → コレクション一覧
        Map<String, JsonElement> collectionsAggregated = new LinkedHashMap<>();
        // コネクション名.コレクション名 → フィールド一覧
        Map<String, JsonElement> fieldsAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : invocations)
        {
            // Unlike buildPlatioIndex, this section keeps only array results, so a non-array
            // result can reach the index but never the prompt.
            if (!inv.result().isJsonArray())
            {
                continue;
            }

            if ("listPlatioCollections".equals(inv.name()))
            {
                String connName = stringArg(inv.args(), "connectionName");
                if (connName != null)
                {
                    collectionsAggregated.put(connName, inv.result());
                }
            }
            else if ("getPlatioFields".equals(inv.name()))
            {
                String connName = stringArg(inv.args(), "connectionName");
                String collection = stringArg(inv.args(), "collection");
                if (connName != null && collection != null)
                {
                    // For example, connection "p1" and collection "orders" are stored under
                    // "p1.orders".
                    fieldsAggregated.put(connName + "." + collection, inv.result());
                }
            }
        }

        if (collectionsAggregated.isEmpty() && fieldsAggregated.isEmpty())
        {
            return "";
        }

        // As in the RDB section, both maps are serialized even when one is empty, so both
        // placeholders are always filled.
        String collectionsJson = JsonUtil.toJsonString(collectionsAggregated.isEmpty()
                ? new LinkedHashMap<>() : collectionsAggregated);
        String fieldsJson = JsonUtil.toJsonString(fieldsAggregated.isEmpty()
                ? new LinkedHashMap<>() : fieldsAggregated);

        return _platioMetadataTemplate
                .replace("{listPlatioCollectionsJson}", collectionsJson)
                .replace("{getPlatioFieldsJson}", fieldsJson);
    }

    /** Kintone の getKintoneFields 呼び出し結果をメタデータJSONセクションとして出力する。 */
    String buildKintoneMetadataSection(List<Message> hearingHistory, User user)
    {
        Map<String, JsonElement> fieldsAggregated = new LinkedHashMap<>();

        for (ToolInvocation inv : collectToolInvocations(hearingHistory, Set.of("getKintoneFields"), user))
        {
            // Only object results containing "readFields" are shown to the model. A call without
            // connectionName or appId is dropped.
            if (inv.result().isJsonObject() && inv.result().getAsJsonObject().has("readFields"))
            {
                String connName = stringArg(inv.args(), "connectionName");
                String appId = stringArg(inv.args(), "appId");

                if (connName != null && appId != null)
                {
                    String subtableName = stringArg(inv.args(), "subtableName");
                    // An empty subtable name counts as absent here, unlike the Google key. For
                    // example, connection "k1", app "42" and subtable "Items" give "k1.42.Items",
                    // and no subtable gives "k1.42".
                    String key = connName + "." + appId + (StringUtil.isEmpty(subtableName) ? "" : "." + subtableName);
                    fieldsAggregated.put(key, inv.result());
                }
            }
        }

        if (fieldsAggregated.isEmpty())
        {
            return "";
        }

        return _kintoneMetadataTemplate.replace("{getKintoneFieldsJson}", JsonUtil.toJsonString(fieldsAggregated));
    }

    // ---- プロンプト資材の読み込み ---------------------------------------

    private String buildSystemPrompt(Catalog catalog)
    {
        // Called once from the constructor, so the catalog index and structure are fixed into the
        // system prompt for the service's lifetime.
        String template = PromptTemplateLoader.loadPrompt(SYSTEM_PROMPT_PATH);
        return template
            .replace("{indexContent}", catalog.getCatalogIndex())
            .replace("{structureContent}", catalog.getStructureContent());
    }
}
