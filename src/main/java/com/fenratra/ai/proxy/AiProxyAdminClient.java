/*
 * Synchronous client for the asaiproxy subscription admin endpoints: register, renew, rotate,
 * ai-enabled and info. Each public method builds a DTO from AiProxyDto, serializes it with
 * JsonUtil and sends it through sendWithBody to the URL from buildUrl. It then turns the body into
 * a typed response with parseJson. sendWithBody maps HTTP status codes and I/O failures to
 * AiProxyException kinds, and a 409 becomes AiProxyConflictException. The base URL comes from
 * ai.api.endpoint unless a test uses the package-private constructor. Every call builds a fresh
 * HttpClient through the overridable newHttpClient.
 */
package com.fenratra.ai.proxy;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.util.AiText;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.httpclient.HttpClient;
import com.infoteria.fenratra.httpclient.HttpException;
import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpMethod;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.httpclient.HttpResponse;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.util.network.HttpClientFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// 説明: 管理者向けのサブスクリプション管理APIエンドポイント
//   Register: POST /subscription/register  Body: { account, password, contract_id, subscription_external_id, expires_at }
//   Rotate:   POST /subscription/rotate    Body: { subscription_external_id, expires_at }   Auth: Bearer adminKey
//   Renew:    POST /subscription/renew     Body: { account, password, contract_id, subscription_external_id, expires_at }   Auth: Bearer adminKey
//   AiEnabled: POST /subscription/ai-enabled  Body: { is_ai_enabled }   Auth: Bearer adminKey
//   Info:     GET  /subscription/info       Auth: Bearer adminKey

/**
 * 管理系エンドポイントの同期HTTPクライアント。
 * 1回の呼び出しにつき1回のHTTPリクエストを発行して結果を解析する。
 */
public class AiProxyAdminClient {
    /**
     * This is the read timeout, 90,000 ms. AiHttpTimeouts.apply pairs it with its own fixed 30,000
     * ms connect timeout.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 90 * 1000;

    /**
     * Stored without a trailing slash so that appending "/subscription/..." in buildUrl does not
     * produce a double slash.
     */
    private final String _baseUrl;
    private final int _timeoutMillis;

    // 説明: AiConfig.propertiesのai.api.endpointからasaiproxyのURLを読み込んでクライアントを構築する
    public AiProxyAdminClient() throws AiProxyException {
        this(readConfiguredEndpoint(), DEFAULT_TIMEOUT_MILLIS);
    }

    // 説明: ベースURLとタイムアウトを指定して構築する（ベースURL末尾の "/" は除去する）
    AiProxyAdminClient(String baseUrl, int timeoutMillis) {
        String endpoint = baseUrl;
        if (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        _baseUrl = endpoint;
        _timeoutMillis = timeoutMillis;
    }

    // 説明: 設定されたai.api.endpointを読み込む（読み込み失敗または空の場合はCONFIG_ERRORをスローする）
    private static String readConfiguredEndpoint() throws AiProxyException {
        String endpoint;
        try {
            // An IOException while loading the properties and a missing or empty key both become
            // CONFIG_ERROR, so construction fails before any request is made.
            endpoint = new AiConfigProperties().get("ai.api.endpoint");
        } catch (IOException e) {
            throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "Failed to read AiConfig.properties", e);
        }
        if (StringUtil.isEmpty(endpoint)) {
            throw new AiProxyException(AiProxyException.Kind.CONFIG_ERROR, "ai.api.endpoint is not configured");
        }
        return endpoint;
    }

    // 機能説明: 新規サブスクリプションを登録する (POST /subscription/register)
    public AiProxyDto.RegisterResponse register(String account, String password, String contractId,
                                                String subscriptionExternalId, Date licenseExpiresAt) throws AiProxyException {
        // register is the only call that sends no admin key, because sendWithBody gets null for
        // authBearer and so adds no Authorization header.
        AiProxyDto.RegisterPayload payload = new AiProxyDto.RegisterPayload(
                account, password, contractId, subscriptionExternalId, toIsoInstant(licenseExpiresAt));
        String response = sendWithBody(buildUrl("/subscription/register"), "POST", JsonUtil.toJsonString(payload), null);
        return parseJson(response, AiProxyDto.RegisterResponse.class, "register");
    }

    // 機能説明: 既存サブスクリプションを更新する (POST /subscription/renew, Auth: Bearer adminKey)
    public AiProxyDto.RegisterResponse renew(String account, String password, String contractId,
                                             String subscriptionExternalId, Date licenseExpiresAt,
                                             String adminKey) throws AiProxyException {
        AiProxyDto.RegisterPayload payload = new AiProxyDto.RegisterPayload(
                account, password, contractId, subscriptionExternalId, toIsoInstant(licenseExpiresAt));
        // renew sends the same payload shape as register but authenticates with the admin key.
        String response = sendWithBody(buildUrl("/subscription/renew"), "POST", JsonUtil.toJsonString(payload), adminKey);
        return parseJson(response, AiProxyDto.RegisterResponse.class, "renew");
    }

    // 機能説明: キーを再発行する (POST /subscription/rotate, Auth: Bearer adminKey)
    public AiProxyDto.RegisterResponse rotate(
            String adminKey, String subscriptionExternalId, Date licenseExpiresAt) throws AiProxyException {
        AiProxyDto.RotatePayload payload = new AiProxyDto.RotatePayload(
                subscriptionExternalId, toIsoInstant(licenseExpiresAt));
        // rotate sends only the external id and the expiry, both in the body, and is authorised by
        // the admin key.
        String response = sendWithBody(buildUrl("/subscription/rotate"), "POST", JsonUtil.toJsonString(payload), adminKey);
        return parseJson(response, AiProxyDto.RegisterResponse.class, "rotate");
    }

    // 機能説明: AIの有効/無効を設定し、設定後の値を返す (POST /subscription/ai-enabled, Auth: Bearer adminKey)
    public boolean setAiEnabled(String adminKey, boolean enabled) throws AiProxyException {
        AiProxyDto.AiEnabledPayload payload = new AiProxyDto.AiEnabledPayload(enabled);
        String response = sendWithBody(buildUrl("/subscription/ai-enabled"), "POST", JsonUtil.toJsonString(payload), adminKey);
        // Returns the is_ai_enabled value the server reports back, not the value that was
        // requested.
        return parseJson(response, AiProxyDto.AiEnabledResponse.class, "ai-enabled").isAiEnabled();
    }

    // 機能説明: サブスクリプションの使用状況を取得する (GET /subscription/info, Auth: Bearer adminKey)
    public AiProxyDto.InfoResponse getInfo(String adminKey) throws AiProxyException {
        // The null body makes sendWithBody send a GET with no Content-Type header.
        String response = sendWithBody(buildUrl("/subscription/info"), "GET", null, adminKey);
        AiProxyDto.InfoResponse resp = parseJson(response, AiProxyDto.InfoResponse.class, "info");
        // A syntactically valid body without a subscription object is treated as a server error,
        // so callers can always read resp.subscription().
        if (resp.subscription() == null) {
            throw new AiProxyException(AiProxyException.Kind.SERVER_ERROR, "info returned empty response body");
        }
        return resp;
    }

    // 機能説明: クライアントのベースURLとエンドポイントパスを結合してURLを構築する
    private URL buildUrl(String path) {
        try {
            // A malformed base URL surfaces here as an unchecked RuntimeException, not as an
            // AiProxyException.
            return new URI(_baseUrl + path).toURL();
        } catch (Exception e) {
            // パース失敗は非検査例外として扱う
            throw new RuntimeException("Invalid asaiproxy URL: " + _baseUrl + path, e);
        }
    }

    // 機能説明: JSONレスポンス本体を指定されたDTOクラスに解析する
    private <T> T parseJson(String body, Class<T> type, String opName) throws AiProxyException {
        try {
            T resp = JsonUtil.fromJson(body, type);
            // A body that fromJson turns into null is reported as an empty response, so callers
            // never receive null.
            if (resp == null) {
                throw new AiProxyException(AiProxyException.Kind.SERVER_ERROR, opName + " returned empty response body");
            }
            return resp;
        } catch (JsonSyntaxException e) {
            throw new AiProxyException(AiProxyException.Kind.SERVER_ERROR,
                    opName + " returned malformed JSON: " + e.getMessage(), e);
        }
    }

    // 機能説明: JSONレスポンスからエラーメッセージを抽出する
    private static String errorDetail(String body) {
        try {
            // Prefers the structured error.message. For {"error":{"type":"x","message":"bad key"}}
            // the detail is "bad key". Any other body falls back to the raw text shortened by
            // AiText.truncate.
            AiProxyErrorResponse parsed = JsonUtil.fromJson(body, AiProxyErrorResponse.class);
            if (parsed != null && parsed.error() != null && !StringUtil.isEmpty(parsed.error().message())) {
                return parsed.error().message();
            }
        } catch (JsonSyntaxException ignored) {
            // not a structured body; fall through to truncated raw body
        }
        return AiText.truncate(body);
    }

    // 機能説明: JSONレスポンスがメンテナンスエラーかどうかを判定する
    private static boolean isMaintenance(String body) {
        try {
            AiProxyErrorResponse parsed = JsonUtil.fromJson(body, AiProxyErrorResponse.class);
            // Only an error.type of exactly "maintenance_error" counts, and unparseable bodies
            // count as not maintenance.
            return parsed != null && parsed.error() != null
                    && "maintenance_error".equals(parsed.error().type());
        } catch (JsonSyntaxException ignored) {
            return false;
        }
    }

    // 機能説明: 日時をISOインスタント文字列に変換する（nullの場合はnullを返す）
    private static String toIsoInstant(Date date) {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z. A null date stays null in the
        // payload.
        return date == null ? null : date.toInstant().toString();
    }

    // 機能説明: HTTPリクエストを送信し、任意でJSONボディと認証ヘッダーを設定する
    private String sendWithBody(URL url, String method, String body, String authBearer) throws AiProxyException {
        try {
            // The URL scheme, compared ignoring case, decides whether newHttpClient is asked for a
            // TLS-capable client.
            final boolean forSSL = "https".equalsIgnoreCase(url.getProtocol());
            final HttpClient client = newHttpClient(forSSL);
            AiHttpTimeouts.apply(client, _timeoutMillis);

            final HttpRequest req = new HttpRequest(toHttpMethod(method), url);
            // Retries are switched off so each public call issues exactly one HTTP request,
            // matching the class contract.
            req.setApacheRetryCount(0);
            req.getHeaders().addHeader(new HttpHeader("Accept", "application/json"));
            AiClientHeaders.apply(req);
            // The Authorization header is added only for a non-empty key, so register sends no
            // credentials header.
            if (!StringUtil.isEmpty(authBearer)) {
                req.getHeaders().addHeader(new HttpHeader("Authorization", "Bearer " + authBearer));
            }
            // Content-Type and the UTF-8 body are set only when a body exists, which leaves the
            // GET for info without them.
            if (body != null) {
                req.getHeaders().addHeader(new HttpHeader("Content-Type", "application/json; charset=utf-8"));
                req.setBody(body.getBytes(StandardCharsets.UTF_8));
            }

            final HttpResponse res = client.execute(req);
            final int status = res.getStatusCode();
            // The body is read before the status checks so that each error branch can put the
            // server's message into its exception.
            final String responseBody = readBody(res);

            // The checks run in a fixed order: 401 or 403 give AUTH_FAILED, then 409 gives the
            // conflict exception, then any other non-2xx status. A 503 is MAINTENANCE only when
            // the body says maintenance_error, otherwise it is SERVER_ERROR.
            if (status == 401 || status == 403) {
                throw new AiProxyException(AiProxyException.Kind.AUTH_FAILED,
                        "HTTP " + status + ": " + errorDetail(responseBody));
            }
            // HTTP 409は呼び出し元が識別できるよう専用の例外タイプとする。
            if (status == 409) {
                // AiProxyConflictException carries kind SERVER_ERROR, so callers tell a conflict
                // apart by catching the exception type.
                throw new AiProxyConflictException("HTTP 409: " + errorDetail(responseBody));
            }
            if (status < 200 || status >= 300) {
                if (status == 503 && isMaintenance(responseBody)) {
                    throw new AiProxyException(AiProxyException.Kind.MAINTENANCE,
                            "HTTP " + status + ": " + errorDetail(responseBody));
                }
                throw new AiProxyException(AiProxyException.Kind.SERVER_ERROR,
                        "HTTP " + status + ": " + errorDetail(responseBody));
            }
            return responseBody;
        } catch (SocketTimeoutException te) {
            throw new AiProxyException(AiProxyException.Kind.CONNECTION_FAILED, "Timeout: " + te.getMessage(), te);
        } catch (HttpException ie) {
            throw new AiProxyException(AiProxyException.Kind.CONNECTION_FAILED, "Connection failed: " + ie.getMessage(), ie);
        } catch (IOException ioe) {
            throw new AiProxyException(AiProxyException.Kind.CONNECTION_FAILED, "Connection failed: " + ioe.getMessage(), ioe);
        }
    }

    // 説明: HttpClientを生成する。サブクラスでオーバーライドして差し替え可能。
    protected HttpClient newHttpClient(boolean forSSL) {
        // Each request gets a new client from HttpClientFactory. Subclasses can override this to
        // return a substitute client.
        return HttpClientFactory.createHttpClient(forSSL);
    }

    // 機能説明: HTTPメソッド文字列をasahttpclientのHttpMethodに変換する（"GET"はGET、その他はPOSTにマップ）
    private static HttpMethod toHttpMethod(String method) {
        // Only the exact string "GET" maps to GET, so "get" or "PUT" would be sent as POST.
        return "GET".equals(method) ? HttpMethod.GET : HttpMethod.POST;
    }

    // 機能説明: HTTPレスポンス本体をUTF-8で文字列として読み取る
    private static String readBody(HttpResponse res) {
        final byte[] b = res.getBody();
        // A missing body becomes an empty string, so errorDetail and parseJson never receive null.
        return b != null ? new String(b, StandardCharsets.UTF_8) : "";
    }
}
