/*
 * Registers two tools into a ToolRegistry that read relational database metadata for the calling
 * user and return it as JSON text. Each handler checks its required arguments, then passes a
 * collector to withRdbConnection. That method picks the system or user connection manager from the
 * owner type, fetches the named RDBConnection, checks the entry's canUse permission, builds
 * MetaData, runs the collector and releases the connection. AiException failures become an
 * {"error": ...} object rather than propagating to the registry.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.infoteria.fenratra.connection.ConnectionException;
import com.infoteria.fenratra.connection.ConnectionManager;
import com.infoteria.fenratra.connection.GeneralConnectionManager;
import com.infoteria.fenratra.connection.RDBConnection;
import com.infoteria.fenratra.connection.RDBConnectionEntry;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.util.rdb.ColumnInfo;
import com.infoteria.fenratra.util.rdb.MetaData;
import com.infoteria.fenratra.value.Value;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Stream;

/**
 * RDB メタデータ取得を AI ツールとして提供するモジュール。
 * ユーザが指定した RDBConnection 名を基に ({@code GeneralConnectionManager} / {@code
 * ConnectionManager} 経由で) 動的に接続を取得し、 {@link MetaData} 経由で DB メタを取得する。<br>
 *
 * <p>提供ツール:
 *
 * <ul>
 *   <li>{@link #LIST_TABLES_TOOL} ({@code listRdbTables}) — 指定 RDB の利用可能テーブル一覧
 *   <li>{@link #GET_COLUMNS_TOOL} ({@code getRdbColumns}) — 指定 RDB の特定テーブルのカラムメタ
 * </ul>
 */
public class RdbMetadataTool implements ToolModule<HearingContext> {
	/**
	 * Registered tool names; the description of getRdbColumns refers to listRdbTables by this
	 * name.
	 */
	public static final String LIST_TABLES_TOOL = "listRdbTables";
	public static final String GET_COLUMNS_TOOL = "getRdbColumns";

	/**
	 * {@code listRdbTables} の入力。
	 *
	 * @param connectionName 対象 RDBConnection のリソース名 (直近の {@code listConnections} 結果の {@code name})
	 * @param ownerType      対応 {@code listConnections} entry の {@code ownerType} ("user" / "system")。 不明なら空文字
	 */
	public record ListRdbTablesParams(
		@Schema(description = "RDBConnection の名前。直近の listConnections 結果の対応 entry の name を使う", required = true) String connectionName,
		@Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。直近の listConnections 結果の対応 entry の ownerType を使う。"
				+ "不明なら空文字でもよい") String ownerType) {
	}

	/**
	 * {@code getRdbColumns} の入力。{@code listRdbTables} でテーブルを把握した後に呼び出す。
	 */
	public record GetRdbColumnsParams(
		@Schema(description = "RDBConnection の名前", required = true) String connectionName,
		@Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい") String ownerType,
		@Schema(description = "対象テーブル名", required = true) String tableName) {
	}

	/**
	 * Runs while withRdbConnection holds the connection; any SQLException it throws is converted
	 * there into an AiException.
	 */
	@FunctionalInterface
	private interface RdbOp<R> {
		R apply(MetaData meta, RDBConnectionEntry entry, RDBConnection con) throws SQLException;
	}

	/**
	 * schema is null for tables from the schema-less default listing, and also in the user-name
	 * branch when the entry has no user name.
	 */
	public record TableEntry(String schema, String tableName) {
	}

	/**
	 * sqlType is the string form of the JDBC type code; warpType is the mapped Value.Type name, or
	 * "Unknown" when there is no mapping.
	 */
	public record ColumnEntry(
		String name,
		String sqlType,
		String warpType,
		boolean primaryKey,
		String typeName) {
	}

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(RdbMetadataTool.class);

	@Override
	public void registerInto(ToolRegistry<HearingContext> registry) {
		// Both handlers wrap the returned string in a TextToolResult, so error JSON reaches the
		// model as ordinary text.
		registry.tool(
			LIST_TABLES_TOOL,
			"指定された RDBConnection のテーブル一覧を取得する。ユーザが RDBConnection を選択した後、対象テーブルを特定するために呼び出す。"
					+ "返り値は [{schema, tableName}, ...] の JSON 配列。失敗時は {\"error\": \"...\"}。"
					+ "同一コネクションに対して 1 度呼べば結果は会話履歴に残り、再呼び出し不要。",
			ListRdbTablesParams.class,
			(p, ctx) -> new TextToolResult(listRdbTables(p.connectionName(), p.ownerType(), ctx.user())))
			.tool(
				GET_COLUMNS_TOOL,
				"指定 RDBConnection の特定テーブルの列メタを取得する。listRdbTables でテーブルを把握した後に呼び出す。"
						+ "返り値は [{name, sqlType, warpType, primaryKey, typeName}, ...] の JSON 配列。"
						+ "warpType は Value.Type 文字列で XFP マッパーで使う型。複数テーブルを使うフローでは、同一ターン内で並列に複数回呼んでよい。",
				GetRdbColumnsParams.class,
				(p, ctx) -> new TextToolResult(
					getRdbColumns(p.connectionName(), p.ownerType(), p.tableName(), ctx.user())));
	}

	public String listRdbTables(String connectionName, String ownerType, User user) {
		// Checked before any connection manager is touched.
		if (StringUtil.isEmpty(connectionName)) {
			return errorJson("connectionName is required");
		}
		try {
			List<TableEntry> tables = withRdbConnection(connectionName, ownerType, user, this::collectTables);
			return JsonUtil.toJsonString(tables);
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
	}

	public String getRdbColumns(String connectionName, String ownerType, String tableName, User user) {
		if (StringUtil.isEmpty(connectionName)) {
			return errorJson("connectionName is required");
		}
		if (StringUtil.isEmpty(tableName)) {
			return errorJson("tableName is required");
		}
		try {
			// Only meta and tableName are used; the entry and connection arguments are ignored.
			List<ColumnEntry> columns = withRdbConnection(
				connectionName,
				ownerType,
				user,
				(meta, entry, con) -> collectColumns(meta, tableName));
			return JsonUtil.toJsonString(columns);
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
	}

	private List<TableEntry> collectTables(MetaData meta, RDBConnectionEntry entry, RDBConnection con) throws SQLException {
		String rawUsername = entry.getUserName();
		// An empty user name becomes null, so getTables and TableEntry receive null rather than
		// "", and the sort places those tables first.
		String username = StringUtil.isEmpty(rawUsername) ? null : rawUsername;
		String schemata = entry.getUseSchemata();
		Stream<TableEntry> defaultSchemaTables;
		// If the database uses the user name as default schema, that schema's tables are tagged
		// with it; otherwise, with no schemata configured, every table from getTables() gets a
		// null schema; otherwise the default listing is skipped.
		if (meta.useUserNameAsDefaultSchema()) {
			defaultSchemaTables = Arrays.stream(meta.getTables(username))
				.map(name -> new TableEntry(username, name));
		} else if (StringUtil.isEmpty(schemata)) {
			defaultSchemaTables = Arrays.stream(meta.getTables())
				.map(name -> new TableEntry(null, name));
		} else {
			defaultSchemaTables = Stream.empty();
		}

		List<TableEntry> additional = new ArrayList<>();
		// Tokens are split on ',' or ';' and trimmed, e.g. "SALES, hr;ops" gives SALES, hr and
		// ops. If schemata is set but schemas are unsupported and the user name is not the default
		// schema, the result is an empty list.
		if (!StringUtil.isEmpty(schemata) && meta.isSchemaSupported()) {
			StringTokenizer st = new StringTokenizer(schemata, ",;");
			while (st.hasMoreTokens()) {
				String schema = st.nextToken().trim();
				// Skips the user's own schema, already listed above, case-insensitively: user
				// "scott" skips token "SCOTT". A null username matches nothing.
				if (meta.useUserNameAsDefaultSchema() && schema.equalsIgnoreCase(username)) {
					continue;
				}
				String[] names = meta.getTables(schema);
				for (String name: names) {
					additional.add(new TableEntry(schema, name));
				}
			}
		}

		// Example order: (null,"b"), ("hr","a"), (null,"a") sorts to (null,"a"), (null,"b"),
		// ("hr","a").
		return Stream.concat(defaultSchemaTables, additional.stream())
			.sorted(
				Comparator.comparing(TableEntry::schema, Comparator.nullsFirst(String::compareTo))
					.thenComparing(TableEntry::tableName))
			.toList();
	}

	private List<ColumnEntry> collectColumns(MetaData meta, String tableName) throws SQLException {
		ColumnInfo[] fields = meta.getFields(tableName, true);
		return Arrays.stream(fields)
			.map(info -> new ColumnEntry(
				info.getName(),
				ColumnInfo.sqlTypeToString(info.getType()),
				warpTypeOf(info),
				info.isPrimaryKey(),
				info.getTypeName()))
			.toList();
	}

	private static String warpTypeOf(ColumnInfo info) {
		Value.Type warp = ColumnInfo.sqlTypeToValueType(info.getType());
		// Columns whose SQL type has no Value.Type mapping are reported as "Unknown" rather than
		// null.
		return warp != null ? warp.toString() : "Unknown";
	}

	/**
	 * resolveConnectionManager can throw before acquisition. con stays null if getConnection
	 * throws, so the finally block releases only a connection that was actually obtained, on
	 * success and on every failure.
	 */
	private <R> R withRdbConnection(String connectionName, String ownerType, User user, RdbOp<R> op) throws AiException {
		GeneralConnectionManager gcm = GeneralConnectionManager.getInstance();
		if (gcm == null) {
			throw new AiException("ConnectionManager not ready");
		}
		ConnectionManager cm = resolveConnectionManager(gcm, ownerType, user);
		RDBConnection con = null;
		try {
			// The casts rely on the "RDBConnection" resource type returning an RDBConnection whose
			// entry is an RDBConnectionEntry.
			con = (RDBConnection) cm.getConnection("RDBConnection", connectionName);
			RDBConnectionEntry entry = (RDBConnectionEntry) con.getEntry();
			// Permission is checked before any metadata query runs.
			if (!entry.canUse(user)) {
				throw new AiException("Not authorized to use connection: " + connectionName);
			}
			MetaData meta = MetaData.getInstance(con.getConnection());
			return op.apply(meta, entry, con);
		} catch (ConnectionException e) {
			// Any ConnectionException is reported as "Connection not found", whatever its actual
			// cause.
			throw new AiException("Connection not found: " + connectionName, e);
		} catch (SQLException e) {
			// Clears the chosen manager's pool and logs the cause with the connection name. The
			// caller then gets a message without driver details.
			cm.clearPool();
			LOGGER.warn("Failed to retrieve RDB metadata", user, null, e, "connection", connectionName);
			throw new AiException("Failed to retrieve RDB metadata");
		} finally {
			if (con != null) {
				con.release();
			}
		}
	}

	private ConnectionManager resolveConnectionManager(GeneralConnectionManager gcm, String ownerType, User user)
			throws AiException {
		try {
			// Only "system", after trimming and lowercasing, selects the system manager (" System
			// " qualifies). "user", "", null and any other value use the user's manager.
			return switch (normalizeOwnerType(ownerType)) {
			case "system" -> gcm.getSystemConnectionManager();
			default -> gcm.getConnectionManager(user);
			};
		} catch (ResourceNotFoundException e) {
			// Wraps the lookup failure so that callers handle only AiException.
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
	 * Builds a map and lets JsonUtil serialise it, so quotes in the message are escaped by the
	 * JSON writer.
	 */
	private String errorJson(String message) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("error", message);
		return JsonUtil.toJsonString(m);
	}
}
