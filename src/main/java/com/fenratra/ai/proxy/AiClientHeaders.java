/*
 * Adds an X-Client-Version header carrying the product version to outgoing asaiproxy requests.
 * There are two overloads, one for a raw HttpURLConnection and one for the HttpRequest type that
 * AiProxyAdminClient sends. Both read the version through clientVersion, which turns a runtime
 * failure into null. Both then skip the header when the version is empty, so a request goes out
 * without it rather than failing.
 */
package com.fenratra.ai.proxy;

import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.version.ProductInfo;

import java.net.HttpURLConnection;

// 説明: asaiproxyへの呼び出しでクライアントバージョンのリクエストヘッダーを適用するstaticユーティリティクラス
public final class AiClientHeaders {
    // 説明: クライアントバージョン送信に使用するリクエストヘッダー。値は製品のバージョン。
    public static final String CLIENT_VERSION_HEADER = "X-Client-Version";

    private AiClientHeaders() {}

    /**
     * HttpURLConnectionにクライアントバージョンリクエストヘッダーを設定する。
     * バージョンが空の場合は何も追加しない。
     * @param conn リクエストヘッダーを設定するHttpURLConnection
     */
    public static void apply(HttpURLConnection conn) {
        String version = clientVersion();
        if (!StringUtil.isEmpty(version)) {
            // setRequestProperty replaces any earlier value for this header on the connection, so
            // calling apply twice still leaves a single header.
            conn.setRequestProperty(CLIENT_VERSION_HEADER, version);
        }
    }

    /**
     * asahttpclient HttpRequestにクライアントバージョンリクエストヘッダーを追加する。
     * バージョンが空の場合は何も追加しない。
     * @param request リクエストヘッダーを追加するHttpRequest
     */
    public static void apply(HttpRequest request) {
        String version = clientVersion();
        if (!StringUtil.isEmpty(version)) {
            // The HttpRequest variant adds a header entry instead of setting one, so each call
            // appends another X-Client-Version header.
            request.getHeaders().addHeader(new HttpHeader(CLIENT_VERSION_HEADER, version));
        }
    }

    // 機能説明: 製品バージョンを取得する。取得時に実行時例外が発生した場合はnullを返す。
    static String clientVersion() {
        try {
            // Only RuntimeException is caught and mapped to null, which both apply overloads treat
            // as having no version to send.
            return ProductInfo.getVersion();
        } catch (RuntimeException e) {
            // フェイルオープン: バージョンが不明なだけで呼び出しを失敗させない。
            return null;
        }
    }
}
