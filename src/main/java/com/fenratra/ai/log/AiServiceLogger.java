package com.fenratra.ai.log;

import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiUsageContext;
import com.fenratra.ai.util.AiText;
import com.infoteria.fenratra.log.Logger;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AI サブシステム ({@code com.fenratra.ai.*}) が Fenratra 共通ログへ出すエントリの単一統治点。
 *
 * <p>公開メソッドは 2 カテゴリ:</p>
 * <ul>
 *   <li>通用ログ: {@link #debug} / {@link #info} / {@link #warn}</li>
 *   <li>AI プロキシ呼び出し失敗: {@link #logUpstreamError} / {@link #logInfrastructureError}
 *       — 操作者が共通ログから AI 呼び出し起因の障害を直接判別できる形式</li>
 * </ul>
 *
 * <p>導入方針:
 * <ul>
 *   <li>本クラスのログ出力メソッドは例外を送出しない
 *       （{@link Throwable} を含むあらゆる例外をロガー内部で吸収する）</li>
 *   <li>ユーザ文脈のある行には {@code user} / {@code session_id} を含める</li>
 *   <li>AI 呼び出し文脈のある行には {@code message_id} / {@code call_index} /
 *       {@code operation} を組み込む</li>
 * </ul>
 */
public final class AiServiceLogger {

	private final Logger _logger;

	private AiServiceLogger(Class<?> clazz) {
		_logger = AiLoggerFactory.createLogger(clazz);
	}

	/** 指定クラス用の {@link AiServiceLogger} を生成する。 */
	public static AiServiceLogger create(Class<?> clazz) {
		return new AiServiceLogger(clazz);
	}

	// ── 1) 通用ログ ─────────────────────────────────────────────────

	/** DEBUG レベルが有効かを返す。 */
	public boolean isDebugEnabled() {
		return _logger.isDebugEnabled();
	}

	/** DEBUG レベルが有効なら {@code user} / {@code session_id} を含めてログする。 */
	public void debug(String message, AiUsageContext ctx, Object... keyValues) {
		try {
			if (!_logger.isDebugEnabled()) {
				return;
			}
			_logger.debug(AiLogFormat.line(message, ctx != null ? ctx.getUser() : null, ctx != null ? ctx.getSessionId() : null, keyValues));
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	/** INFO レベルが有効なら {@code user} / {@code session_id} を含めてログする。 */
	public void info(String message, User user, String sessionId, Object... keyValues) {
		try {
			if (!_logger.isInfoEnabled()) {
				return;
			}
			_logger.info(AiLogFormat.line(message, user, sessionId, keyValues));
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	public void warn(String message, User user, String sessionId, Object... keyValues) {
		// The cast binds the call to the Throwable overload; an untyped null could be taken as the
		// first key-value element instead.
		warn(message, user, sessionId, (Throwable) null, keyValues);
	}

	/** WARN レベルが有効なら {@code user} / {@code session_id} を含め、渡された Throwable のスタックトレースも記録する。 */
	public void warn(String message, User user, String sessionId, Throwable t, Object... keyValues) {
		try {
			// Checked first so that no line is built when WARN is off.
			if (!_logger.isWarnEnabled()) {
				return;
			}
			String line = AiLogFormat.line(message, user, sessionId, keyValues);
			if (t != null) {
				_logger.warn(line, t);
			} else {
				_logger.warn(line);
			}
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	/** ユーザ文脈を持たないシステム起因の WARN。 */
	public void warnSystem(String message, Object... keyValues) {
		// The cast selects the Throwable overload, as in warn above.
		warnSystem(message, (Throwable) null, keyValues);
	}

	/** キーバリュー付き、{@code Throwable} 付きのシステム WARN。 */
	public void warnSystem(String message, Throwable t, Object... keyValues) {
		try {
			if (!_logger.isWarnEnabled()) {
				return;
			}
			String line = AiLogFormat.line(message, keyValues);
			if (t != null) {
				_logger.warn(line, t);
			} else {
				_logger.warn(line);
			}
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	/** {@link AiUsageContext} の {@code user} / {@code session_id} を引き継いで WARN する convenience オーバーロード。 */
	public void warn(String message, AiUsageContext ctx, Object... keyValues) {
		warn(message, ctx != null ? ctx.getUser() : null, ctx != null ? ctx.getSessionId() : null, keyValues);
	}

	// ── 2) AI プロキシ呼び出し失敗 ───────────────────────────────────

	/**
	 * AI プロキシがエラーレスポンスを返したとき呼び出す。{@code error_type} はレスポンスの
	 * {@code error.type}、なければ {@code "upstream"}。
	 *
	 * @param ctx          AI 呼び出し文脈コンテキスト (null 許容)
	 * @param callIndex    呼び出しインデックス (0 以下なら出力しない)
	 * @param requestId    リクエスト ID、不明なら null または空文字
	 * @param request      リクエストに使用した chat リクエスト (モデル ID 用、null 許容)
	 * @param elapsedMillis プロキシ呼び出しの経過時間 (ミリ秒)
	 * @param httpStatus   HTTP ステータスコード
	 * @param errorBody    プロキシが返したエラーレスポンスボディ
	 */
	public void logUpstreamError(AiUsageContext ctx,
		int callIndex,
		String requestId,
		AiProxyChatRequest request,
		long elapsedMillis,
		int httpStatus,
		String errorBody) {
		// Writes error_type from error.type, or "upstream" if missing, then http_status,
		// error_message and proxy_ fields. E.g.
		// {"error":{"type":"rate_limit","message":"slow","code":429}} gives error_type=rate_limit,
		// error_message=slow and proxy_code=429.
		try {
			if (!_logger.isWarnEnabled()) {
				return;
			}
			List<Object> kv = callKv(ctx, callIndex, requestId, request, elapsedMillis);
			com.google.gson.JsonObject err = errorObject(errorBody);
			String type = primitiveString(err, "type");
			// Keys and values are appended in pairs, and appendKeyValues relies on this
			// alternation.
			kv.add("error_type");
			kv.add(type != null ? type : "upstream");
			kv.add("http_status");
			kv.add(httpStatus);
			addErrorFields(kv, err, errorBody);
			// Goes through warn with ctx, which adds user and session_id.
			warn("AI proxy returned error", ctx, kv.toArray());
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	/**
	 * AI プロキシ呼び出しでインフラレベルの例外が発生したとき呼び出す。
	 *
	 * @param ctx           AI 呼び出し文脈コンテキスト (null 許容)
	 * @param callIndex     呼び出しインデックス (0 以下なら出力しない)
	 * @param requestId     リクエスト ID、不明なら null または空文字
	 * @param request       リクエストに使用した chat リクエスト (モデル ID 用、null 許容)
	 * @param elapsedMillis プロキシ呼び出しの経過時間 (ミリ秒)
	 * @param errorType     短いインフラ障害の分類ラベル
	 * @param errorMessage  詳細メッセージ。{@link AiText#truncate} によって切り詰められる
	 */
	public void logInfrastructureError(AiUsageContext ctx,
		int callIndex,
		String requestId,
		AiProxyChatRequest request,
		long elapsedMillis,
		String errorType,
		String errorMessage) {
		try {
			if (!_logger.isWarnEnabled()) {
				return;
			}
			List<Object> kv = callKv(ctx, callIndex, requestId, request, elapsedMillis);
			kv.add("error_type");
			kv.add(errorType);
			kv.add("error_message");
			kv.add(AiText.truncate(errorMessage));
			warn("AI proxy call failed", ctx, kv.toArray());
		} catch (Throwable e) {
			// ロガー失敗で呼び出し元を破壊しない
		}
	}

	/**
	 * message_id and request_id are added only when non-empty, and call_index only when positive.
	 * operation, model and response_time_ms are always added, with "<unknown>" placeholders.
	 * Values are not sanitized here; AiLogFormat quotes those that need it.
	 */
	private static List<Object> callKv(AiUsageContext ctx,
		int callIndex,
		String requestId,
		AiProxyChatRequest request,
		long elapsedMillis) {
		List<Object> kv = new ArrayList<>();
		if (ctx != null && !StringUtil.isEmpty(ctx.getMessageId())) {
			kv.add("message_id");
			kv.add(ctx.getMessageId());
		}
		if (callIndex > 0) {
			kv.add("call_index");
			kv.add(callIndex);
		}
		if (!StringUtil.isEmpty(requestId)) {
			kv.add("request_id");
			kv.add(requestId);
		}
		kv.add("operation");
		kv.add(ctx != null && ctx.getOperationType() != null ? ctx.getOperationType() : "<unknown>");
		kv.add("model");
		kv.add(request != null && request.model() != null ? request.model() : "<unknown>");
		kv.add("response_time_ms");
		kv.add(elapsedMillis);
		return kv;
	}

	/**
	 * AI プロキシのエラーレスポンスボディを Gson で解析し、{@code error} オブジェクト
	 * を返す。解析に失敗するか {@code error} キー自体が存在しない場合は null。
	 * {@code error} が object 以外の場合も null。 必要に応じて呼び出し側で
	 * {@code AiText.truncate} による切り詰めを行うこと (generic
	 * {@code error_message} fallback 経路のみ)。
	 */
	static com.google.gson.JsonObject errorObject(String body) {
		if (body == null || body.isEmpty()) {
			return null;
		}
		try {
			com.google.gson.JsonObject root = JsonUtil.fromJson(
					body,
					com.google.gson.JsonObject.class);
			if (root == null || !root.has("error") || !root.get("error").isJsonObject()) {
				return null;
			}
			return root.getAsJsonObject("error");
		} catch (com.google.gson.JsonSyntaxException e) {
			return null;
		}
	}

	/** 指定された primitive フィールドの文字列値を返す。見つからないか primitive でないなら null。 */
	static String primitiveString(com.google.gson.JsonObject obj, String key) {
		if (obj == null) {
			return null;
		}
		com.google.gson.JsonElement v = obj.get(key);
		// Numbers and booleans come back as text, e.g. 429 as "429".
		return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
	}

	/**
	 * {@code error_message} を埋めつつ、{@code type} / {@code message} 以外の補足フィールドを {@code proxy_} プレフィックス付きで列挙追加する。{@code err} が null
	 * の場合は {@code rawBody} を切り詰めて使う (generic fallback 経路)。
	 */
	static void addErrorFields(List<Object> kv, com.google.gson.JsonObject err, String rawBody) {
		// Without a parsed error object, the whole raw body is logged, truncated.
		if (err == null) {
			kv.add("error_message");
			kv.add(AiText.truncate(rawBody));
			return;
		}

		// error_message の解決: message 指定があればそれ、なければ rawBody。
		String message = primitiveString(err, "message");
		kv.add("error_message");
		kv.add(message != null ? message : rawBody);

		for (Map.Entry<String, com.google.gson.JsonElement> e: err.entrySet()) {
			String key = e.getKey();
			// type and message are already logged as error_type and error_message.
			if ("type".equals(key) || "message".equals(key)) {
				continue;
			}
			com.google.gson.JsonElement v = e.getValue();
			if (v == null || v.isJsonNull()) {
				continue;
			}
			kv.add("proxy_" + key);
			// Nested objects and arrays are written as their JSON text.
			kv.add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
	}

}
