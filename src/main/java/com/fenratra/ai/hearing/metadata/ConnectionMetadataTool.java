/*
 * Offers one AI tool that returns, as JSON, the connections a user may use, optionally limited to
 * one connection type. registerInto binds the tool name, its description and the parameter record
 * to a handler that calls listConnections with the context's user. listConnections picks the
 * user's connection manager, or the system one when the user's is not found. It then has
 * collectFrom walk each requested type, drop filtered RDB entries and keep those the user can use,
 * sorts the result by name and serializes it. The failures it catches come back as an error JSON
 * string instead of an exception.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.infoteria.fenratra.connection.FenratraInternalConnectionFilter;
import com.infoteria.fenratra.connection.ConnectionEntry;
import com.infoteria.fenratra.connection.ConnectionManager;
import com.infoteria.fenratra.connection.GeneralConnectionManager;
import com.infoteria.fenratra.connection.RDBConnectionEntry;
import com.infoteria.fenratra.connection.RDBConnectionListFilter;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 登録済みの接続一覧を AI ツール(Function Calling)として提供する。 ユーザに接続を選択させる前に呼び出し、結果から接続名を含む choice
 * を提示させる。呼び出し例: ユーザが FTP で出力したい → AI が type="FTPConnection" で 呼び出し → 返却された接続名を含む choice を提示 →
 * ユーザが選択
 */
public class ConnectionMetadataTool implements ToolModule<HearingContext> {

    /** ツール名(登録・結線で参照する)。 */
    public static final String LIST_CONNECTIONS_TOOL = "listConnections";

    /** listConnections のパラメータ。接続種別でフィルタする。null/空文字を渡すと全接続タイプを走査する。 */
    public record ListConnectionsParams(
            @Schema(description = "接続種別でフィルタする。"
                    + "指定可能な値: \"RDBConnection\" / \"HTTPConnection\" / "
                    + "\"FTPConnection\" / \"SMTPConnection\" / \"POP3Connection\" / \"IMAP4Connection\" / "
                    + "\"KintoneConnection\" / \"SlackConnection\" / \"JNDIConnection\" / "
                    + "\"MongoDBConnection\" / \"PlatioConnection\" / \"PlatioCanvasConnection\" / "
                    + "\"GoogleSheetsConnection\" / \"GCPConnection\" / "
                    + "\"AWSConnection\" / \"AzureStorageConnection\" / \"AzureDocumentDBConnection\" / "
                    + "\"DrSumConnection\" / \"TableauConnection\" / \"QueueConnection\" / "
                    + "\"JPYCGatewayConnection\"。各種別が対応するコンポーネントと選び方は"
                    + "システムプロンプトの「コネクション選択ツール」節を参照。"
                    + "特定コンポーネントに紐づかない全体閲覧時のみ null または空文字で全件取得する。") String type) {
    }

    /**
     * 1 接続の概要。 name/type/ownerType は汎用。rdb は RDB 接続の追加情報(databaseType/jdbcDriver)を ネストして持つ。
     */
    public record ConnectionInfo(
            String name,
            String type,
            String ownerType, // ユーザ定義なら "user"、それ以外は "system"
            RdbInfo rdb) { // RDB 接続以外は null
    }

    /** RDB 接続の追加情報。 */
    public record RdbInfo(String databaseType, // 例 "PostgreSQL"
            String jdbcDriver) { // 例 "org.postgresql.Driver"
    }

    @Override
    public void registerInto(ToolRegistry<HearingContext> registry) {
        // The handler wraps whatever string listConnections returns, error JSON included, in a
        // text result.
        registry.tool(LIST_CONNECTIONS_TOOL,
                "登録済みコネクションの一覧を取得する。ユーザにコネクションを選択させる前に必ず呼び出し、"
                        + "結果からコネクション名を含む choice を提示する。"
                        + "返り値は [{name, type, ownerType, rdb?}, ...] の JSON 配列。"
                        + "rdb は RDB 接続のみ含まれ {databaseType, jdbcDriver} を持つ"
                        + "(databaseType: 例 \"PostgreSQL\"、jdbcDriver: 例 \"org.postgresql.Driver\")。"
                        + "失敗時は {\"error\": \"...\"}。",
                ListConnectionsParams.class,
                (p, ctx) -> new TextToolResult(listConnections(p.type(), ctx.user())));
    }

    /**
     * ユーザが利用可能な接続の一覧を JSON 配列で返す。
     *
     * @param type フィルタ対象接続種別(例 "RDBConnection"/ "HTTPConnection")。null/空文字なら全件。
     * @param user AAC 認証済ユーザ。
     * @return [{name, type, ownerType, rdb?}, ...] の JSON 配列文字列、または {"error":"..."} のエラー JSON。
     *         決定性のため name 昇順に 安定ソートする。
     */
    public String listConnections(String type, User user) {

        // The manager singleton can be null, and then a readable error is returned instead of
        // failing later.
        GeneralConnectionManager gcm = GeneralConnectionManager.getInstance();
        if (gcm == null) {
            return errorJson("ConnectionManager not ready");
        }

        // ユーザの ConnectionManager を優先。見つからなければシステムの ConnectionManager へフォールバック。
        ConnectionManager connectionManager;
        // Only ResourceNotFoundException triggers the fallback to the system manager; any other
        // exception from this lookup propagates.
        try {
            connectionManager = gcm.getConnectionManager(user);
        } catch (ResourceNotFoundException e) {
            connectionManager = gcm.getSystemConnectionManager();
        }
        // An empty string is normalized to null, which collectFrom reads as all supported types.
        String filterType = StringUtil.isEmpty(type) ? null : type;
        List<ConnectionInfo> result = new ArrayList<>();
        // Only a RuntimeException raised during collection becomes error JSON, and any partial
        // results are discarded.
        try {
            collectFrom(connectionManager, filterType, user, result);
        } catch (RuntimeException e) {
            return errorJson("listConnections failed: " + e.getMessage());
        }

        // 決定性のため name 昇順に並べる
        result.sort(Comparator.comparing(ConnectionInfo::name));
        return JsonUtil.toJsonString(result);
    }

    /**
     * 指定 ConnectionManager の接続のうちユーザが利用可能なものを out に集約する。
     *
     * @param cm 走査対象の ConnectionManager
     * @param filterType 接続種別。null なら cm がサポートする全種別
     * @param user AAC 認証済ユーザ。
     * @param out 出力リスト
     */
    void collectFrom(ConnectionManager cm, String filterType, User user, List<ConnectionInfo> out) {

        // 全種別は cm がサポートする接続タイプから取る
        String[] types = (filterType != null) ? new String[] { filterType } : cm.getSupportConnectionTypes();
        // A given filter type is used as is, even if the manager does not list it as supported. A
        // null or empty result for it just yields no entries.
        for (String t : types) {

            ConnectionEntry[] entries = cm.getConnectionList(t);
            if (entries == null || entries.length == 0) {
                continue;
            }

            // RDB は一覧用フィルタと内部接続フィルタで除外対象のエントリを取り除く
            if ("RDBConnection".equals(t)) {
                // The two list filters run one after the other, and only for the RDB type; entries
                // of every other type pass through unfiltered.
                entries = RDBConnectionListFilter.filterOutFromArray(entries);
                entries = FenratraInternalConnectionFilter.filterOutFromArray(entries);
            }

            for (ConnectionEntry entry : entries) {
                // Entries the user cannot use are left out silently, with no placeholder or error.
                if (entry.canUse(user)) {

                    // RDB 接続なら追加情報(databaseType/jdbcDriver)をネストして保持
                    RdbInfo rdb = null;
                    // rdb is set only for RDB entries where at least one of database type or
                    // driver is non-empty; otherwise it stays null.
                    if (entry instanceof RDBConnectionEntry r) {
                        String databaseType = normalizeNonEmpty(r.getType());
                        String jdbcDriver = normalizeNonEmpty(r.getDriver());
                        if (databaseType != null || jdbcDriver != null) {
                            rdb = new RdbInfo(databaseType, jdbcDriver);
                        }
                    }
                    // ユーザ定義なら "user"、それ以外は "system"
                    String ownerType = entry.isUserDefined() ? OWNER_TYPE_USER : OWNER_TYPE_SYSTEM;

                    // The reported type is the loop's type string, not one read from the entry.
                    out.add(new ConnectionInfo(entry.getName(), t, ownerType, rdb));
                }
            }
        }
    }

    private static final String OWNER_TYPE_SYSTEM = "system";
    private static final String OWNER_TYPE_USER = "user";

    /** 空文字または null の場合は null を返す。それ以外は入力値をそのまま返す。 */
    private static String normalizeNonEmpty(String value) {
        return StringUtil.isEmpty(value) ? null : value;
    }

    /**
     * A single-key ordered map serializes to an object such as {"error":"ConnectionManager not
     * ready"}.
     */
    private String errorJson(String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", message);
        return JsonUtil.toJsonString(m);
    }
}
