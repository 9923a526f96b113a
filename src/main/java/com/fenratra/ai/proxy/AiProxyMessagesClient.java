package com.fenratra.ai.proxy;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.log.AiUsageLogger;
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
import java.util.Objects;
import java.util.function.Supplier;

/**
 * AI Proxy {@code /messages} 엔드포인트에 POST 하는 클라이언트.
 *
 * <h3>Authorization 헤더</h3>
 * 키가 비어 있지 않으면 {@code Authorization: Bearer <key>} 를 붙인다.
 * 키는 호출마다 {@code apiKeyProvider} 에서 읽는다.
 *
 * <h3>재시도</h3>
 * HttpClient 의 자동 재시도는 비활성화 (retryCount=0).
 * 409({@code AI_SUBSCRIPTION_EXPIRED}) 이면 renewer 호출 후, 401({@code AI_UNAUTHORIZED}) 이면
 * 키가 바뀌었을 때만 새 키로 1회 재시도한다.
 *
 * <h3>에러 코드 매핑</h3>
 * HTTP 504 는 {@link AiErrorCode#AI_TIMEOUT}. 그 외에는 프록시 에러 본문의 {@code type} → {@link AiErrorCode}:
 * <ul>
 *   <li>{@code rate_limit_error} → {@link AiErrorCode#RATE_LIMIT}</li>
 *   <li>{@code subscription_expired_error} → {@link AiErrorCode#AI_SUBSCRIPTION_EXPIRED}</li>
 *   <li>{@code maintenance_error} → {@link AiErrorCode#AI_MAINTENANCE}</li>
 *   <li>{@code ai_disabled_error} → {@link AiErrorCode#AI_DISABLED}</li>
 *   <li>{@code authentication_error}/{@code permission_error} → {@link AiErrorCode#AI_UNAUTHORIZED}</li>
 *   <li>{@code upstream_error}/{@code api_error} → {@link AiErrorCode#AI_TEMPORARY}</li>
 *   <li>{@code timeout_error} → {@link AiErrorCode#AI_TIMEOUT}</li>
 *   <li>{@code request_rejected_error} → {@link AiErrorCode#REQUEST_REJECTED}</li>
 *   <li>{@code invalid_request_error} → {@link AiErrorCode#UNKNOWN}</li>
 *   <li>그 외 / 파싱 불가 → {@link AiErrorCode#AI_TEMPORARY}</li>
 * </ul>
 *
 * <h3>로깅</h3>
 * 성공 시 Usage 는 {@link AiUsageLogger} 로 기록하고, 에러와 상세 로그는 {@link AiServiceLogger} 로 남긴다.
 */
public class AiProxyMessagesClient implements AiProxyClient {
    private static final AiServiceLogger LOGGER = AiServiceLogger.create(AiProxyMessagesClient.class);

    private final URL _endpointUrl;
    private final int _timeoutMillis;
    private final Supplier<String> _apiKeyProvider;
    private final AiProxyRenewer _renewer;

    /** 기본 호출 타임아웃 (11분). */
    private static final int DEFAULT_TIMEOUT_MILLIS = 660_000;

    /** 재발급 시도 안 하는 no-op. */
    private static final AiProxyRenewer NO_OP_RENEWER = usedProxyKey -> false;

    /**
     * Renewer 없는 형태.
     *
     * @param proxyBaseUrl    AI Proxy 베이스 URL (예: {@code http://proxy.example:5055/v1})
     * @param apiKeyProvider  Bearer 인증 키 제공자 (호출마다 평가).
     *                        {@code null} 또는 빈 키이면 Authorization 헤더 생략
     */
    public AiProxyMessagesClient(String proxyBaseUrl, Supplier<String> apiKeyProvider) {
        this(proxyBaseUrl, DEFAULT_TIMEOUT_MILLIS, apiKeyProvider, NO_OP_RENEWER);
    }

    /**
     * Renewer 포함 형태.
     *
     * @param proxyBaseUrl    AI Proxy 베이스 URL
     * @param apiKeyProvider  현재 Bearer 인증 키 (호출마다 평가)
     * @param renewer         409 발생 시 키 재발급 로직
     */
    public AiProxyMessagesClient(String proxyBaseUrl, Supplier<String> apiKeyProvider, AiProxyRenewer renewer) {
        this(proxyBaseUrl, DEFAULT_TIMEOUT_MILLIS, apiKeyProvider, renewer);
    }

    /**
     * Timeout 명시 + Renewer 없는 형태.
     *
     * @param proxyBaseUrl    AI Proxy 베이스 URL
     * @param timeoutMillis   호출 타임아웃
     * @param apiKeyProvider  Bearer 인증 키 제공자 (nullable)
     */
    public AiProxyMessagesClient(String proxyBaseUrl, int timeoutMillis, Supplier<String> apiKeyProvider) {
        this(proxyBaseUrl, timeoutMillis, apiKeyProvider, NO_OP_RENEWER);
    }

    /**
     * 전체 생성자.
     *
     * @param proxyBaseUrl    AI Proxy 베이스 URL (예: {@code http://proxy.example:5055/v1})
     * @param timeoutMillis   호출 타임아웃
     * @param apiKeyProvider  Bearer 인증 키 제공자 (nullable)
     * @param renewer         409 발생 시 apiKey 재발급 로직 ({@code null} 이면 no-op)
     */
    public AiProxyMessagesClient(String proxyBaseUrl, int timeoutMillis, Supplier<String> apiKeyProvider,
            AiProxyRenewer renewer) {
        try {
            String base = proxyBaseUrl;
            // 후행 `/` 를 제거한 뒤 `/messages` 를 붙인다.
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            _endpointUrl = new URI(base + "/messages").toURL();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid proxy URL: " + proxyBaseUrl, e);
        }
        _timeoutMillis = timeoutMillis;
        _apiKeyProvider = apiKeyProvider;
        // A null renewer is replaced so that recoveryKey can call it without a null check.
        _renewer = renewer != null ? renewer : NO_OP_RENEWER;
    }

    @Override
    public AiProxyChatResponse send(AiProxyChatRequest request) throws AiException {
        return send(request, null);
    }

    @Override
    /** usageCtx 가 있으면 호출 카운터를 증가시켜 callIndex 로 쓴다. */
    public AiProxyChatResponse send(AiProxyChatRequest request, AiUsageContext usageCtx) throws AiException {
        Objects.requireNonNull(request, "request must not be null");
        // The index is taken once, so the retry is logged under the same callIndex as the first
        // attempt. Without a context it is 0, which the counter never returns.
        int callIndex = usageCtx != null ? usageCtx.incrementAndGetCall() : 0;
        // The key is read before sending so that recoveryKey can compare it with the key the
        // provider returns afterwards.
        String usedKey = currentKey();
        try {
            return doSend(request, usedKey, usageCtx, callIndex);
        } catch (AiException e) {
            // At most one retry. An exception from the second doSend propagates unchanged.
            String retryKey = recoveryKey(e, usedKey);
            if (retryKey == null) {
                throw e;
            }
            return doSend(request, retryKey, usageCtx, callIndex);
        }
    }

    /**
     * 예외에 따라 단일 재시도에 쓸 키를 결정한다. 재시도가 불필요하면 {@code null}.
     *
     * <ul>
     *   <li>{@link AiErrorCode#AI_SUBSCRIPTION_EXPIRED} — renewer 호출 후 현재 키로 1회 재시도.</li>
     *   <li>{@link AiErrorCode#AI_UNAUTHORIZED} — 현재 키가 비어 있지 않고 사용한 키와 다르면
     *       그 키로 1회 재시도. 그렇지 않으면 재시도 없음.</li>
     * </ul>
     */
    private String recoveryKey(AiException e, String usedKey) {
        // This is decided by the code mapped from the body's type, not by the HTTP status. A 409
        // without subscription_expired_error, or any 504, never triggers renewal.
        if (e.getCode() == AiErrorCode.AI_SUBSCRIPTION_EXPIRED) {
            // The boolean result is ignored. The call is retried once with whatever key the
            // provider now returns, even if it is the same key.
            _renewer.renew(usedKey);
            return currentKey();
        }
        if (e.getCode() == AiErrorCode.AI_UNAUTHORIZED) {
            String k = currentKey();
            // Retrying with the key that was just rejected, or with no key, would fail the same
            // way, so both cases end the recovery.
            if (!StringUtil.isEmpty(k) && !k.equals(usedKey)) {
                return k;
            }
        }
        return null;
    }

    /** 현재 Bearer 키를 조회한다. 제공자가 없거나 {@code null} 이면 빈 문자열. */
    private String currentKey() {
        if (_apiKeyProvider == null) {
            return "";
        }
        String k = _apiKeyProvider.get();
        // Null becomes "" so that equals and isEmpty checks elsewhere need no null handling.
        return k != null ? k : "";
    }

    /** 주어진 키로 {@code /messages}를 1회 전송한다. 2xx 외 응답은 {@link AiException}. */
    private AiProxyChatResponse doSend(AiProxyChatRequest request, String apiKey,
            AiUsageContext usageCtx, int callIndex) throws AiException {
        // Serialized per attempt, outside the try, so a serialization failure is not logged as a
        // proxy error.
        String jsonBody = JsonUtil.toJsonString(request);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("AI proxy request", usageCtx, requestKv(request, jsonBody.length()));
        }

        long startMillis = System.currentTimeMillis();
        // Declared outside the try so that the catch blocks can still read X-Request-Id. It stays
        // null if execute throws.
        HttpResponse res = null;
        try {
            boolean forSSL = "https".equalsIgnoreCase(_endpointUrl.getProtocol());
            // A new client is created for every attempt, and its timeouts are set right away.
            HttpClient client = newHttpClient(forSSL);
            AiHttpTimeouts.apply(client, _timeoutMillis);

            HttpRequest req = new HttpRequest(HttpMethod.POST, _endpointUrl);
            // HttpClient 수준의 자동 재시도는 끈다.
            req.setApacheRetryCount(0);
            req.getHeaders().addHeader(new HttpHeader("Content-Type", "application/json; charset=utf-8"));
            req.getHeaders().addHeader(new HttpHeader("Accept", "application/json"));

            AiClientHeaders.apply(req);

            // Without a key the request goes out unauthenticated rather than with an empty Bearer
            // value.
            if (!StringUtil.isEmpty(apiKey)) {
                req.getHeaders().addHeader(new HttpHeader("Authorization", "Bearer " + apiKey));
            }
            req.setBody(jsonBody.getBytes(StandardCharsets.UTF_8));

            res = client.execute(req);
            int status = res.getStatusCode();
            String requestId = headerRequestId(res);

            // On any non-2xx status the body is read, parsed leniently, logged and then thrown.
            // The status code itself is kept only in the message.
            if (status < 200 || status >= 300) {
                String err = readBody(res);
                AiProxyErrorResponse parsed = parseErrorBody(err);
                LOGGER.logUpstreamError(usageCtx, callIndex, requestId, request,
                        System.currentTimeMillis() - startMillis, status, err);
                // HTTP 504 는 본문이 JSON 이 아니어도 status 만으로 타임아웃으로 본다.
                AiErrorCode errCode = (status == 504) ? AiErrorCode.AI_TIMEOUT : mapErrorCode(parsed);
                String msg = "AI proxy returned HTTP " + status + ": " + errorDetail(parsed, err);
                // resetAt is null whenever the body was not a parseable proxy error.
                throw new AiException(errCode, msg, resetAtOf(parsed), null);
            }

            String responseBody = readBody(res);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("AI proxy response", usageCtx,
                        "status", status, "body_chars", responseBody.length());
            }

            // A null result (for example from an empty body) is rejected below, because usage
            // logging and callers expect a response object.
            AiProxyChatResponse resp = JsonUtil.fromJson(responseBody, AiProxyChatResponse.class);
            if (resp == null) {
                throw new AiException(AiErrorCode.AI_TEMPORARY, "AI proxy returned empty/null response body");
            }
            // 성공한 호출의 usage 기록
            AiUsageLogger.logUsage(usageCtx, callIndex, requestId, request, resp,
                    System.currentTimeMillis() - startMillis);
            return resp;
        } catch (JsonSyntaxException e) {
            LOGGER.logInfrastructureError(usageCtx, callIndex, headerRequestId(res), request,
                    System.currentTimeMillis() - startMillis, "parse", e.getMessage());
            throw new AiException(AiErrorCode.AI_TEMPORARY,
                    "AI proxy returned malformed JSON: " + e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            LOGGER.logInfrastructureError(usageCtx, callIndex, headerRequestId(res), request,
                    System.currentTimeMillis() - startMillis, "timeout", e.getMessage());
            throw new AiException(AiErrorCode.AI_TIMEOUT, "AI proxy call failed: " + e.getMessage(), e);
        } catch (HttpException e) {
            LOGGER.logInfrastructureError(usageCtx, callIndex, headerRequestId(res), request,
                    System.currentTimeMillis() - startMillis, "io", e.getMessage());
            throw new AiException(AiErrorCode.AI_CONNECTION_FAILED, "AI proxy call failed: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.logInfrastructureError(usageCtx, callIndex, headerRequestId(res), request,
                    System.currentTimeMillis() - startMillis, "io", e.getMessage());
            throw new AiException(AiErrorCode.AI_CONNECTION_FAILED, "AI proxy call failed: " + e.getMessage(), e);
        }
    }

    /**
     * HttpClient 생성. {@link HttpClientFactory#createHttpClient(boolean)} 사용.
     * 타임아웃은 반환 직후 {@link AiHttpTimeouts#apply} 로 설정된다.
     */
    protected HttpClient newHttpClient(boolean forSSL) {
        return HttpClientFactory.createHttpClient(forSSL);
    }

    /**
     * 디버그 로그용 요청 요약 (key/value 나열).
     */
    static Object[] requestKv(AiProxyChatRequest request, int bodyChars) {
        return new Object[] {
            "model", request.model(),
            "messages", request.messages() != null ? request.messages().size() : 0,
            "max_tokens", request.maxTokens(),
            "body_chars", bodyChars
        };
    }

    private static String readBody(HttpResponse res) {
        // 본문이 없으면 빈 문자열
        byte[] b = res.getBody();
        return b != null ? new String(b, StandardCharsets.UTF_8) : "";
    }

    /**
     * 응답 헤더 {@code X-Request-Id}. 응답이 없거나 헤더가 없으면 빈 문자열.
     */
    private static String headerRequestId(HttpResponse res) {
        if (res == null) {
            return "";
        }
        // Any failure while reading the header is swallowed, because this runs inside catch blocks
        // and must not replace the original exception.
        try {
            HttpHeader h = res.getHeaders().getHeader("X-Request-Id");
            return (h != null && h.getValue() != null) ? h.getValue() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 에러 응답 본문을 JSON 으로 파싱 시도. 비어 있거나 JSON 이 아니면 null 반환. */
    private AiProxyErrorResponse parseErrorBody(String body) {
        if (StringUtil.isEmpty(body)) {
            return null;
        }
        try {
            return JsonUtil.fromJson(body, AiProxyErrorResponse.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * 보고용 에러 상세. proxy 표준 에러면 그 {@code message}, 아니면 raw body 를 잘라 쓴다.
     */
    private static String errorDetail(AiProxyErrorResponse parsed, String rawBody) {
        // An error object with an empty message also falls back to the raw body.
        if (parsed != null && parsed.error() != null && !StringUtil.isEmpty(parsed.error().message())) {
            return parsed.error().message();
        }
        return AiText.truncate(rawBody);
    }

    private static AiErrorCode mapErrorCode(AiProxyErrorResponse parsed) {
        String type = (parsed != null && parsed.error() != null) ? parsed.error().type() : null;
        // A missing error object or type is treated like an unknown type, meaning temporary.
        if (type == null) {
            return AiErrorCode.AI_TEMPORARY;
        }
        AiErrorCode code;
        switch (type) {
            case "rate_limit_error":
                code = AiErrorCode.RATE_LIMIT;
                break;
            case "subscription_expired_error":
                code = AiErrorCode.AI_SUBSCRIPTION_EXPIRED;
                break;
            case "maintenance_error":
                code = AiErrorCode.AI_MAINTENANCE;
                break;
            case "ai_disabled_error":
                code = AiErrorCode.AI_DISABLED;
                break;
            // Both types map to AI_UNAUTHORIZED, so both can trigger the changed-key retry in
            // recoveryKey.
            case "authentication_error":
            case "permission_error":
                code = AiErrorCode.AI_UNAUTHORIZED;
                break;
            case "upstream_error":
            case "api_error":
                code = AiErrorCode.AI_TEMPORARY;
                break;
            case "timeout_error":
                code = AiErrorCode.AI_TIMEOUT;
                break;
            case "request_rejected_error":
                code = AiErrorCode.REQUEST_REJECTED;
                break;
            case "invalid_request_error":
                code = AiErrorCode.UNKNOWN;
                break;
            default:
                code = AiErrorCode.AI_TEMPORARY;
                break;
        }
        return code;
    }

    /** 에러 본문의 리셋 시각. 없으면 {@code null}. */
    private static String resetAtOf(AiProxyErrorResponse parsed) {
        return (parsed != null && parsed.error() != null) ? parsed.error().resetAt() : null;
    }
}
