/*
 * Exposes two tools that look up a named Platio connection, fetch its application definition over
 * HTTP(S), and return either the collection list or one collection's expanded field list as JSON
 * text built by PlatioFieldMapper. Both handlers go through fetchApplicationJson, which resolves
 * the connection entry and checks the user's right to use it. It then consults a PlatioAppCache
 * kept in the session attributes, keyed by connection name and owner type, and only issues a GET
 * on a miss. Errors raised as AiException by these steps are returned as an {"error": ...} JSON
 * string.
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
import com.infoteria.fenratra.connection.ConnectionEntry;
import com.infoteria.fenratra.connection.ConnectionManager;
import com.infoteria.fenratra.connection.GeneralConnectionManager;
import com.infoteria.fenratra.httpclient.HttpClient;
import com.infoteria.fenratra.httpclient.HttpException;
import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpMethod;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.httpclient.HttpResponse;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.util.network.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Platio ({@code PlatioConnection}) のアプリケーション定義を取得し、
 * collection 一覧 / field 一覧を返す read 系ツール。
 * </p>
 * <ul>
 *   <li>{@link #LIST_COLLECTIONS_TOOL} — 指定 connection の collection 一覧を取得する。</li>
 *   <li>{@link #GET_FIELDS_TOOL} — 対象 collection の複合型展開済み field 一覧を取得する。</li>
 * </ul>
 * <p>
 * <b>Connection 解決</b>: {@link GeneralConnectionManager} 経由で
 * {@code ConnectionManager.getEntry("PlatioConnection", name)} → {@code GET {applicationBaseUrl}} で
 * アプリ定義 JSON 取得 → {@link PlatioFieldMapper} でパース。取得結果はセッション内でキャッシュする。
 * </p>
 * <p>
 * <b>認証</b>: {@code tokenId} が無く {@code bearerToken} があればその値を、それ以外は
 * {@code "Bearer " + tokenId + "." + secretToken} を {@code Authorization} ヘッダに設定する。
 * </p>
 */
public class PlatioMetadataTool implements ToolModule<HearingContext> {

	/** ツール名: Platio コレクション一覧取得。 */
	public static final String LIST_COLLECTIONS_TOOL = "listPlatioCollections";

	/** ツール名: Platio コレクション field 一覧取得。 */
	public static final String GET_FIELDS_TOOL = "getPlatioFields";

	/** Platio 接続タイプ名。 */
	private static final String PLATIO_CONNECTION_TYPE = "PlatioConnection";

	// PlatioConnection のプロパティキー
	private static final String PROP_APPLICATION_BASE_URL = "applicationBaseUrl";
	/**
	 * Keys read from the ConnectionEntry. bearerToken is only used when tokenId is empty;
	 * otherwise tokenId and secretToken form the header.
	 */
	private static final String PROP_BEARER_TOKEN = "bearerToken";
	private static final String PROP_TOKEN_ID = "tokenId";
	private static final String PROP_SECRET_TOKEN = "secretToken";
	private static final String PROP_TIMEOUT = "timeout";

	private static final String AUTHORIZATION = "Authorization";
	private static final String BEARER_PREFIX = "Bearer ";
	private static final String BEARER_SEPARATOR = ".";

	/**
	 * Seconds, used when the timeout property is empty or not an integer. It is multiplied by
	 * MILLIS_PER_SEC before setTimeout, so 60 becomes 60000.
	 */
	private static final int DEFAULT_TIMEOUT_SEC = 60;
	private static final int MILLIS_PER_SEC = 1000;

	/**
	 * The success range is half-open: 200 to 299 pass, while 300 and above are treated as errors.
	 */
	private static final int HTTP_OK_MIN = 200;
	private static final int HTTP_OK_MAX = 300;
	private static final String HTTPS = "https";

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(PlatioMetadataTool.class);

	/**
	 * {@link #LIST_COLLECTIONS_TOOL} の入力スキーマ。
	 */
	public record ListPlatioCollectionsParams(
			@Schema(description = "PlatioConnection の名前。直近の listConnections 結果の対応 entry の name を使う", required = true) String connectionName,
			@Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい") String ownerType) {
	}

	/**
	 * {@link #GET_FIELDS_TOOL} の入力スキーマ。
	 */
	public record GetPlatioFieldsParams(
			@Schema(description = "PlatioConnection の名前", required = true) String connectionName,
			@Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい") String ownerType,
			@Schema(description = "対象コレクションの ID か名前 (listPlatioCollections の結果の id/name を使う)", required = true) String collection) {
	}

	@Override
	public void registerInto(ToolRegistry<HearingContext> registry) {
		// Both handlers receive the same ctx.sessionAttributes(), so a definition fetched by one
		// tool is reused by the other within the session.
		registry.tool(LIST_COLLECTIONS_TOOL,
				"指定された PlatioConnection のアプリ定義から collection 一覧を取得する。ユーザが Platio コネクションを選択した後、対象 collection を特定するために呼び出す。返り値は [{id, name}, ...] の JSON 配列。失敗時は {\"error\": \"...\"}。同一コネクションに対して 1 度呼べば結果は会話履歴に残り、再呼び出し不要。",
				ListPlatioCollectionsParams.class,
				(p, ctx) -> new TextToolResult(listCollections(p.connectionName(), p.ownerType(),
						ctx.user(), ctx.sessionId(), ctx.sessionAttributes())))
				.tool(GET_FIELDS_TOOL,
						"指定 PlatioConnection の特定 collection の field 一覧を取得する。listPlatioCollections の後に呼び出す。返り値は [{id, name, dataName, parentId, platioType, warpType, sortable, searchable, unique}, ...] の JSON 配列。warpType は Value.Type 文字列で XFP の FieldDef/マッパーで使う型。複合型 (Attachment/User/Reference/Location/Object) は展開済みの子 field も含む (名前は親名 + 半角スペース + 子名、子は id なし parentId あり)。searchable な列は Put の更新キーに使える。失敗時は {\"error\": \"...\"}。",
						GetPlatioFieldsParams.class,
						(p, ctx) -> new TextToolResult(getFields(p.connectionName(), p.ownerType(),
								p.collection(), ctx.user(), ctx.sessionId(), ctx.sessionAttributes())));
	}

	/**
	 * {@link #LIST_COLLECTIONS_TOOL} の実処理。
	 * {@code ownerType} を使って connection manager を選ぶ。
	 */
	String listCollections(String connectionName, String ownerType, User user, String sessionId,
			SessionAttributes sessionAttributes) {

		// Checked before any connection lookup, so an empty name never reaches the connection
		// manager.
		if (StringUtil.isEmpty(connectionName)) {
			return errorJson("connectionName is required");
		}

		try {
			String appJson = fetchApplicationJson(connectionName, ownerType, user, sessionId, sessionAttributes);
			// When parsing yields no collections list, the mapper returns an empty list, so the
			// caller gets "[]" rather than an error.
			return JsonUtil.toJsonString(PlatioFieldMapper.collections(appJson));
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
	}

	/**
	 * {@link #GET_FIELDS_TOOL} の実処理。
	 */
	String getFields(String connectionName, String ownerType, String collection, User user,
			String sessionId, SessionAttributes sessionAttributes) {

		if (StringUtil.isEmpty(connectionName)) {
			return errorJson("connectionName is required");
		}
		if (StringUtil.isEmpty(collection)) {
			return errorJson("collection is required");
		}

		try {
			String appJson = fetchApplicationJson(connectionName, ownerType, user, sessionId, sessionAttributes);
			// null means nothing matched, first by id and then by name. A matched collection with
			// no columns gives an empty array, not "collection not found".
			List<PlatioFieldMapper.FieldEntry> fields = PlatioFieldMapper.fields(appJson, collection);
			if (fields == null) {
				return errorJson("collection not found: " + collection);
			}
			return JsonUtil.toJsonString(fields);
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
	}

	/**
	 * 指定 connection の application JSON を取得する。同一セッション内でキャッシュ済みなら再取得しない。
	 */
	private String fetchApplicationJson(String connectionName, String ownerType, User user, String sessionId,
			SessionAttributes sessionAttributes) throws AiException {

		// キャッシュ参照前に connection を解決し、存在と利用権限を確認する
		ConnectionEntry entry = resolveEntry(connectionName, ownerType, user);

		// The cache is created on the first call in a session and shared by later calls. The key
		// uses ownerType as passed, before normalizeOwnerType is applied.
		PlatioAppCache cache = sessionAttributes.computeIfAbsent(
				PlatioAppCache.ATTRIBUTE_KEY, PlatioAppCache::new);
		PlatioAppCache.Key cacheKey = new PlatioAppCache.Key(connectionName, ownerType);

		// キャッシュ済み (connectionName, ownerType) ならそのまま返す
		String cached = cache.get(cacheKey);
		// httpGet never returns null, so an empty body is cached as "" and also counts as a hit
		// here.
		if (cached != null) {
			return cached;
		}

		// 本取得: baseURL から application 定義を取得
		String baseUrl = trimTrailingSlash(entry.getValue(PROP_APPLICATION_BASE_URL));
		// trimTrailingSlash keeps a missing property as null and turns "   " or "/" into "", so
		// all three cases end in this error.
		if (StringUtil.isEmpty(baseUrl)) {
			throw new AiException("Platio connection has no applicationBaseUrl: " + connectionName);
		}

		String authorization = buildAuthorization(entry);
		int timeoutSec = parseTimeout(entry.getValue(PROP_TIMEOUT));

		try {
			// put is only reached after a 2xx response. A failed fetch stores nothing, so the next
			// call tries again.
			String json = httpGet(baseUrl, authorization, timeoutSec, connectionName, user, sessionId);
			cache.put(cacheKey, json);
			return json;
		} catch (IOException | HttpException e) {
			// I/O and HTTP failures are logged with their cause, but the caller only sees a
			// generic message. AiException from httpGet (bad URL, non-2xx status) passes through
			// with its own message.
			LOGGER.warn("Failed to retrieve Platio application metadata", user, sessionId, e,
					"connection", connectionName);
			throw new AiException("Failed to retrieve Platio metadata");
		}
	}

	/**
	 * GeneralConnectionManager から entry を解決して canUse チェックする。
	 * ownerType に応じて user / system 接続マネージャを使い分ける。
	 */
	private ConnectionEntry resolveEntry(String connectionName, String ownerType, User user) throws AiException {
		GeneralConnectionManager gcm = GeneralConnectionManager.getInstance();
		// A null instance is reported as "not ready" instead of failing on the next call.
		if (gcm == null) {
			throw new AiException("ConnectionManager not ready");
		}

		ConnectionManager cm = resolveConnectionManager(gcm, ownerType, user);

		ConnectionEntry entry = cm.getEntry(PLATIO_CONNECTION_TYPE, connectionName);
		if (entry == null) {
			throw new AiException("Connection not found: " + connectionName);
		}
		// The lookup and the permission check are separate, so "not found" and "not authorized"
		// give different messages.
		if (!entry.canUse(user)) {
			throw new AiException("Not authorized to use connection: " + connectionName);
		}

		return entry;
	}

	/**
	 * ownerType に応じて適切な {@link ConnectionManager} を返す。"system" の場合はシステム接続、
	 * それ以外はユーザー接続を使う。
	 */
	private ConnectionManager resolveConnectionManager(GeneralConnectionManager gcm, String ownerType, User user)
			throws AiException {
		try {
			// normalizeOwnerType turns " SYSTEM " into "system". Any other value, including null
			// or empty, selects the user's own connection manager.
			return switch (normalizeOwnerType(ownerType)) {
				case "system" -> gcm.getSystemConnectionManager();
				default -> gcm.getConnectionManager(user);
			};
		} catch (ResourceNotFoundException e) {
			// The cause is kept in the AiException, and its message is copied into the returned
			// error text.
			throw new AiException("Failed to acquire connection manager: " + e.getMessage(), e);
		}
	}

	/**
	 * entry から Authorization ヘッダ値を組み立てる。
	 * tokenId が無く bearerToken が指定されていればその値をそのまま、無ければ
	 * {@code "Bearer " + tokenId + "." + secretToken} を使う。
	 */
	private String buildAuthorization(ConnectionEntry entry) {
		String bearerToken = entry.getValue(PROP_BEARER_TOKEN);
		String tokenId = entry.getValue(PROP_TOKEN_ID);
		String secretToken = entry.getValue(PROP_SECRET_TOKEN);

		// With bearerToken "abc" and no tokenId, the header is exactly "abc" with no prefix added.
		// With tokenId "t1" and secretToken "s1", it is "Bearer t1.s1" even if a bearerToken is
		// set. If none of the three is set, it is "Bearer .".
		if (!StringUtil.isEmpty(bearerToken) && StringUtil.isEmpty(tokenId)) {
			return bearerToken;
		}
		return BEARER_PREFIX + nullToEmpty(tokenId) + BEARER_SEPARATOR + nullToEmpty(secretToken);
	}

	/**
	 * HTTP(S) GET で application 定義 JSON を取得する。成功時のみ UTF-8 文字列で返す。
	 */
	private String httpGet(String baseUrl, String authorization, int timeoutSec, String connectionName,
			User user, String sessionId) throws IOException, HttpException, AiException {

		URL url;
		try {
			// URI.create rejects bad syntax with IllegalArgumentException. toURL throws
			// MalformedURLException for an unknown scheme, or IllegalArgumentException for a
			// relative URI. Both cases become the same AiException.
			url = URI.create(baseUrl).toURL();
		} catch (@SuppressWarnings("unused")
		IllegalArgumentException |
		MalformedURLException e) {
			throw new AiException("Invalid Platio applicationBaseUrl for connection: " + connectionName);
		}

		// The scheme is compared case-insensitively, and any scheme other than https gets a
		// non-SSL client.
		boolean forSSL = HTTPS.equalsIgnoreCase(url.getProtocol());
		HttpClient client = HttpClientFactory.createHttpClient(forSSL);
		client.setTimeout(timeoutSec * MILLIS_PER_SEC);

		HttpRequest req = new HttpRequest(HttpMethod.GET, url);
		req.getHeaders().addHeader(new HttpHeader(AUTHORIZATION, authorization));

		HttpResponse res = client.execute(req);
		int status = res.getStatusCode();
		// Any 2xx passes, including 204. An empty or null body is then returned as "".
		if (status < HTTP_OK_MIN || status >= HTTP_OK_MAX) {
			LOGGER.warn("Platio metadata API returned error status", user, sessionId, null,
					"connection", connectionName, "status", String.valueOf(status));
			throw new AiException("Platio metadata API returned HTTP " + status);
		}

		byte[] body = res.getBody();
		return body != null ? new String(body, StandardCharsets.UTF_8) : "";
	}

	private static String trimTrailingSlash(String url) {
		if (url == null) {
			return null;
		}
		String ret = url.trim();
		while (ret.endsWith("/")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}

	private static int parseTimeout(String value) {
		if (StringUtil.isEmpty(value)) {
			return DEFAULT_TIMEOUT_SEC;
		}
		try {
			// "30" gives 30 and " 45 " gives 45, while "abc" falls back to 60. Zero and negative
			// numbers are returned as parsed.
			return Integer.parseInt(value.trim());
		} catch (@SuppressWarnings("unused") NumberFormatException e) {
			return DEFAULT_TIMEOUT_SEC;
		}
	}

	private static String normalizeOwnerType(String ownerType) {
		if (ownerType == null) {
			return "";
		}
		// toLowerCase() without arguments uses the default locale.
		return ownerType.trim().toLowerCase();
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * {@code {"error": message}} 形式の JSON 文字列を返す。
	 */
	private String errorJson(String message) {
		// A one-entry map serialised by JsonUtil, giving the same {"error": ...} shape that the
		// tool descriptions promise to callers.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("error", message);
		return JsonUtil.toJsonString(m);
	}
}
