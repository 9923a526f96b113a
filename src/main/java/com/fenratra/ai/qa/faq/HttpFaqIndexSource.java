/*
 * Implements FaqIndexSource by running one HTTP GET per fetch call against a URL that the
 * constructor checks once. A new client is made on each call, with TLS chosen from the URL scheme.
 * A stored ETag is sent as If-None-Match. A 304 reply becomes a notModified result, any 2xx reply
 * returns the UTF-8 body with its ETag, and any other status or transport error is thrown as
 * AiException.
 */
package com.fenratra.ai.qa.faq;

import com.fenratra.ai.error.AiException;
import com.infoteria.fenratra.httpclient.HttpClient;
import com.infoteria.fenratra.httpclient.HttpException;
import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpMethod;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.httpclient.HttpResponse;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.network.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * {@link FaqIndexSource} の HTTP GET 実装。静的ホスティングされた {@code qa/faq.json} を
 * そのまま JSON として読む。URL は設定で完全に指定する。
 */
public final class HttpFaqIndexSource implements FaqIndexSource {

    /**
     * Applied through setTimeout to each new client before its request runs.
     */
    private static final int TIMEOUT_MILLIS = 10 * 1000;
    private static final int HTTP_NOT_MODIFIED = 304;

    private final URL _url;

    /**
     * @param indexUrl {@code qa/faq.json} の URL
     * @throws AiException URL の形式が不正な場合
     */
    public HttpFaqIndexSource(String indexUrl) throws AiException {
        try {
            // Going through URI first makes syntax errors fail here. toURL then rejects relative
            // or unsupported URLs, so a bad setting fails at construction instead of on each
            // fetch.
            _url = new URI( indexUrl ).toURL();
        }
        catch (URISyntaxException | IOException | IllegalArgumentException e) {
            throw new AiException( "Invalid FAQ index URL '" + indexUrl + "': " + e.getMessage(), e );
        }
    }

    @Override
    public FetchResult fetch(String etag) throws AiException {
        try {
            boolean forSSL = "https".equalsIgnoreCase( _url.getProtocol() );
            HttpClient client = HttpClientFactory.createHttpClient( forSSL );
            client.setTimeout( TIMEOUT_MILLIS );
            HttpRequest req = new HttpRequest( HttpMethod.GET, _url );
            // 失敗時は再試行せずすぐ諦める
            req.setApacheRetryCount( 0 );
            req.getHeaders().addHeader( new HttpHeader( "Accept", "application/json" ) );
            if (!StringUtil.isEmpty( etag )) {
                // 内容が変わっていなければ本文を送り返させない条件付き GET。
                // サーバーが対応していない場合は普通に 200 + 本文が返るだけ。
                req.getHeaders().addHeader( new HttpHeader( "If-None-Match", etag ) );
            }

            HttpResponse res = client.execute( req );

            int status = res.getStatusCode();
            if (status == HTTP_NOT_MODIFIED) {
                // The reply carries no body. The ETag that was sent is echoed back, so callers
                // keeping the result's ETag keep using the same value.
                return new FetchResult( true, null, etag );
            }
            // Redirects and error codes both land here, since only 304 and the 2xx range are
            // accepted.
            if (status < 200 || status >= 300) {
                throw new AiException( "FAQ index fetch returned HTTP " + status + " for " + _url );
            }
            // The ETag is null when the header is absent, and the next fetch then sends no
            // If-None-Match and gets a full reply.
            return new FetchResult( false, readBody( res ), header( res, "ETag" ) );
        }
        catch (HttpException | IOException e) {
            throw new AiException( "FAQ index fetch failed for " + _url + ": " + e.getMessage(), e );
        }
    }

    private static String readBody(HttpResponse res) {
        byte[] bytes = res.getBody();
        // A missing body becomes an empty string rather than null, so callers always receive a
        // String.
        return bytes != null ? new String( bytes, StandardCharsets.UTF_8 ) : "";
    }

    private static String header(HttpResponse res, String name) {
        try {
            HttpHeader h = res.getHeaders().getHeader( name );
            return h != null ? h.getValue() : null;
        }
        catch (Exception e) {
            // ヘッダーが取得できない場合は ETag 無しとして扱う
            return null;
        }
    }
}
