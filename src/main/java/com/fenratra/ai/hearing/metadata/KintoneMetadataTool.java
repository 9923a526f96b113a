/*
 * Registers two read-only tools for the hearing context, one listing the apps of a named
 * KintoneConnection and one returning read and write field lists for an app or one of its
 * subtables. Each call checks required parameters, resolves the connection manager from the owner
 * type, confirms the entry exists and canUse passes, and only then consults the session's
 * KintoneAppCache. On a cache miss, withConnection opens a connection for each provider operation,
 * maps the JSON through KintoneFieldMapper, then closes and releases it. AiException failures
 * reach the model as {"error": message} JSON instead of propagating.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.infoteria.fenratra.connection.Connection;
import com.infoteria.fenratra.connection.ConnectionEntry;
import com.infoteria.fenratra.connection.ConnectionException;
import com.infoteria.fenratra.connection.ConnectionManager;
import com.infoteria.fenratra.connection.GeneralConnectionManager;
import com.infoteria.fenratra.connection.MetadataProvider;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * kintone コネクションの MetadataProvider を公開する 2 つの読み取り専用ツール。
 *
 * <ul>
 *   <li>{@code listKintoneApps}: アプリ一覧を {@code [{id, name}, ...]} として返す</li>
 *   <li>{@code getKintoneFields}: そのアプリの {@code {readFields, writeFields}} を返す</li>
 * </ul>
 *
 * <p>コネクションは ownerType に応じて解決し、{@code canUse} で利用権限を確認する。
 * 結果はセッション内でキャッシュする。
 */
public class KintoneMetadataTool implements ToolModule<HearingContext> {

    public static final String LIST_APPS_TOOL = "listKintoneApps";
    public static final String GET_FIELDS_TOOL = "getKintoneFields";

    /**
     * The same type name is used to look up the entry in resolveAuthorized and to open the
     * connection, so both refer to one registered connection.
     */
    private static final String KINTONE_CONNECTION_TYPE = "KintoneConnection";
    /**
     * Values sent under "mode" to getFieldList: get and put for the app's own fields, the subtable
     * variants when a subtable name is given.
     */
    private static final String PARAM_MODE = "mode";
    private static final String MODE_GET = "get";
    private static final String MODE_PUT = "put";
    private static final String MODE_SUBTABLE_GET = "subtableget";
    private static final String MODE_SUBTABLE_PUT = "subtableput";
    private static final String RESULT_READ_FIELDS = "readFields";
    private static final String RESULT_WRITE_FIELDS = "writeFields";

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(KintoneMetadataTool.class);

    public record ListKintoneAppsParams(
            @Schema(description = "KintoneConnection の名前。直近の listConnections 結果の対応 entry の name を使う",
                    required = true)
            String connectionName,
            @Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい")
            String ownerType) {
    }

    public record GetKintoneFieldsParams(
            @Schema(description = "KintoneConnection の名前", required = true)
            String connectionName,
            @Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい")
            String ownerType,
            @Schema(description = "対象アプリの ID (listKintoneApps の結果の id を使う)", required = true)
            String appId,
            @Schema(description = "サブテーブルの内部フィールドを取得する場合はそのサブテーブルのフィールドコード。"
                    + "通常フィールドを取得する場合は空文字")
            String subtableName) {
    }

    /**
     * Each handler takes user, session id and session attributes from the context and wraps the
     * returned text, including error JSON, in a TextToolResult.
     */
    @Override
    public void registerInto(ToolRegistry<HearingContext> registry) {
        registry.tool(LIST_APPS_TOOL,
                "指定された KintoneConnection のアプリ一覧を取得する。ユーザが kintone コネクションを選択した後、"
                        + "対象アプリを特定するために呼び出す。返り値は [{id, name}, ...] の JSON 配列。"
                        + "失敗時は {\"error\": \"...\"}。API トークン認証のコネクションでは接続設定に登録済みのアプリのみ返る。"
                        + "同一コネクションに 1 度呼べば結果は会話履歴に残り再呼び出し不要。",
                ListKintoneAppsParams.class,
                (p, ctx) -> new TextToolResult(
                        listApps(p.connectionName(), p.ownerType(), ctx.user(), ctx.sessionId(),
                                ctx.sessionAttributes())))
                .tool(GET_FIELDS_TOOL,
                        "指定 KintoneConnection の特定アプリの field 一覧を取得する。"
                                + "listKintoneApps の後に呼び出す。返り値は "
                                + "{\"readFields\":[...], \"writeFields\":[...]} の JSON。"
                                + "readFields は取得(KintoneRecord(Get)) の出力に、"
                                + "writeFields は登録/更新/削除 (Put/Delete) の入力・照合キーに使う。"
                                + "各 field は {name, kintoneType, warpType}（warpType は Value.Type 文字列でXFP の FieldDef で使う型）。"
                                + "サブテーブル内部フィールドを取得する場合は subtableName にサブテーブルのフィールドコードを渡す。"
                                + "失敗時は {\"error\": \"...\"}。",
                        GetKintoneFieldsParams.class,
                        (p, ctx) -> new TextToolResult(
                                getFields(p.connectionName(), p.ownerType(), p.appId(), p.subtableName(),
                                        ctx.user(), ctx.sessionId(), ctx.sessionAttributes())));
    }

    /**
     * Authorization runs before the cache lookup, so even a cached list is returned only after the
     * entry is found and canUse passes on this call.
     */
    String listApps(
            String connectionName, String ownerType, User user, String sessionId,
            SessionAttributes sessionAttributes) {
        if (StringUtil.isEmpty(connectionName)) {
            return errorJson("connectionName is required");
        }
        try {
            ConnectionManager cm = resolveAuthorized(connectionName, ownerType, user);

            // The cache is created on first use and shared by both tools in a session; app-list
            // keys have empty appId, while field keys need a non-empty appId, so the two kinds
            // never collide.
            KintoneAppCache cache = sessionAttributes.computeIfAbsent(
                    KintoneAppCache.ATTRIBUTE_KEY, KintoneAppCache::new);
            KintoneAppCache.Key key =
                    new KintoneAppCache.Key(connectionName, ownerType, null, null);
            // Only successful results are stored; error JSON comes from the catch block without
            // caching, so a failed lookup is retried on the next call. ownerType is used as given,
            // so "System" and "system" are cached separately though both reach the system manager.
            String cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
            String result = fetchApps(cm, connectionName, user, sessionId);
            cache.put(key, result);
            return result;
        } catch (AiException e) {
            return errorJson(e.getMessage());
        }
    }

    String getFields(
            String connectionName, String ownerType, String appId, String subtableName, User user,
            String sessionId,
            SessionAttributes sessionAttributes) {
        if (StringUtil.isEmpty(connectionName)) {
            return errorJson("connectionName is required");
        }
        // subtableName may be empty, which selects the app's ordinary fields.
        if (StringUtil.isEmpty(appId)) {
            return errorJson("appId is required");
        }
        try {
            ConnectionManager cm = resolveAuthorized(connectionName, ownerType, user);

            KintoneAppCache cache = sessionAttributes.computeIfAbsent(
                    KintoneAppCache.ATTRIBUTE_KEY, KintoneAppCache::new);
            KintoneAppCache.Key key =
                    new KintoneAppCache.Key(connectionName, ownerType, appId, subtableName);
            String cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
            // fetchFields opens the connection twice, once per mode, and the combined JSON is
            // cached under a key that includes subtableName.
            String result = fetchFields(cm, connectionName, appId, subtableName, user, sessionId);
            cache.put(key, result);
            return result;
        } catch (AiException e) {
            return errorJson(e.getMessage());
        }
    }

    private String fetchApps(ConnectionManager cm, String connectionName, User user, String sessionId)
            throws AiException {
        // getTableList is called with an empty parameter map; the mapped list is then serialized
        // as the tool's result.
        List<KintoneFieldMapper.AppEntry> apps = withConnection(
                cm, connectionName, user, sessionId,
                provider -> KintoneFieldMapper.apps(provider.getTableList(new HashMap<>())));
        return JsonUtil.toJsonString(apps);
    }

    private String fetchFields(
            ConnectionManager cm, String connectionName, String appId, String subtableName,
            User user, String sessionId)
            throws AiException {
        // subtableName が指定された場合はサブテーブル用のモードで取得する。
        boolean subtable = !StringUtil.isEmpty(subtableName);
        // Example: subtableName "Items" gives modes subtableget and subtableput, each sent with
        // id=Items; an empty name gives get and put with no id.
        String readMode = subtable ? MODE_SUBTABLE_GET : MODE_GET;
        String writeMode = subtable ? MODE_SUBTABLE_PUT : MODE_PUT;
        List<KintoneFieldMapper.FieldEntry> read = withConnection(
                cm, connectionName, user, sessionId,
                provider -> KintoneFieldMapper.fields(provider.getFieldList(appId, params(readMode, subtableName))));
        List<KintoneFieldMapper.FieldEntry> write = withConnection(
                cm, connectionName, user, sessionId,
                provider -> KintoneFieldMapper.fields(provider.getFieldList(appId, params(writeMode, subtableName))));
        // Insertion order keeps readFields ahead of writeFields in the map.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(RESULT_READ_FIELDS, read);
        result.put(RESULT_WRITE_FIELDS, write);
        return JsonUtil.toJsonString(result);
    }

    /**
     * Opening happens before the try, so a failed open has nothing to close. An IOException from
     * the operation is logged and rethrown as AiException without the detail, while an AiException
     * from requireProvider passes through unchanged. In finally a close failure is only logged, so
     * release still runs afterwards.
     */
    private <T> T withConnection(
            ConnectionManager cm, String connectionName, User user, String sessionId, ProviderOp<T> op)
            throws AiException {
        Connection con = openConnection(cm, connectionName, user, sessionId);
        try {
            MetadataProvider provider = requireProvider(con, connectionName);
            return op.apply(provider);
        } catch (IOException e) {
            LOGGER.warn("Failed to retrieve kintone metadata", user, sessionId, e,
                    "connection", connectionName);
            throw new AiException("Failed to retrieve kintone metadata");
        } finally {
            try {
                con.close();
            } catch (ConnectionException e) {
                LOGGER.warn("Failed to close kintone connection", user, sessionId, e,
                        "connection", connectionName);
            }
            con.release();
        }
    }

    /**
     * mode is always set; the subtable field code goes under the "id" key only when present.
     */
    private static Map<String, String> params(String mode, String subtableName) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_MODE, mode);
        // サブテーブル指定時は id にサブテーブルのフィールドコードを渡す。
        if (!StringUtil.isEmpty(subtableName)) {
            params.put("id", subtableName);
        }
        return params;
    }

    /**
     * Unlike java.util.function.Function, apply can declare IOException, which withConnection
     * catches.
     */
    private interface ProviderOp<T> {

        T apply(MetadataProvider provider) throws IOException;
    }

    /**
     * ownerType に応じたコネクション管理を解決し、{@code KintoneConnection} が存在して
     * ユーザが利用可能であることを確認する。
     */
    private ConnectionManager resolveAuthorized(String connectionName, String ownerType, User user)
            throws AiException {
        // A null instance is reported as not ready instead of failing later with a
        // NullPointerException.
        GeneralConnectionManager gcm = GeneralConnectionManager.getInstance();
        if (gcm == null) {
            throw new AiException("ConnectionManager not ready");
        }
        ConnectionManager cm = resolveConnectionManager(gcm, ownerType, user);

        // Only entries of the KintoneConnection type are searched, so a name belonging to another
        // connection type gives "Connection not found".
        ConnectionEntry entry = cm.getEntry(KINTONE_CONNECTION_TYPE, connectionName);
        if (entry == null) {
            throw new AiException("Connection not found: " + connectionName);
        }
        // Permission is checked per user, so an existing entry can still be refused.
        if (!entry.canUse(user)) {
            throw new AiException("Not authorized to use connection: " + connectionName);
        }
        return cm;
    }

    private Connection openConnection(ConnectionManager cm, String connectionName, User user,
            String sessionId)
            throws AiException {
        try {
            // The ConnectionException is logged with session and connection name, and the model
            // gets only a short message.
            return cm.getConnection(KINTONE_CONNECTION_TYPE, connectionName);
        } catch (ConnectionException e) {
            LOGGER.warn("Failed to open kintone connection", user, sessionId, e,
                    "connection", connectionName);
            throw new AiException("Failed to connect to kintone: " + connectionName);
        }
    }

    private MetadataProvider requireProvider(Connection con, String connectionName)
            throws AiException {
        // A connection without metadata support yields a named error instead of a
        // NullPointerException inside the provider operation.
        MetadataProvider provider = con.getMetadataProvider();
        if (provider == null) {
            throw new AiException("Connection does not provide metadata: " + connectionName);
        }
        return provider;
    }

    private ConnectionManager resolveConnectionManager(
            GeneralConnectionManager gcm, String ownerType, User user)
            throws AiException {
        try {
            // Example: " System " normalizes to "system" and selects the system manager; "user",
            // "", null or any other value falls to the user's manager.
            return switch (normalizeOwnerType(ownerType)) {
                case "system" -> gcm.getSystemConnectionManager();
                default -> gcm.getConnectionManager(user);
            };
        } catch (ResourceNotFoundException e) {
            // The ResourceNotFoundException message is kept so the resulting error JSON explains
            // the failure.
            throw new AiException("Failed to acquire connection manager: " + e.getMessage(), e);
        }
    }

    private static String normalizeOwnerType(String ownerType) {
        if (ownerType == null) {
            return "";
        }
        return ownerType.trim().toLowerCase();
    }

    /**
     * Produces {"error": message}, where the message is either an AiException's text or one of the
     * fixed validation strings.
     */
    private String errorJson(String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", message);
        return JsonUtil.toJsonString(m);
    }
}
