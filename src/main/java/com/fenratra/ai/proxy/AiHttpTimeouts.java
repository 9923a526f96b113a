package com.fenratra.ai.proxy;

import com.infoteria.fenratra.httpclient.HttpClient;

// 説明: AI HTTP関連呼び出しのタイムアウトを一元管理・適用するstaticユーティリティクラス
public final class AiHttpTimeouts {
    // 説明: ソケット接続タイムアウト（ミリ秒）。
    public static final int CONNECT_TIMEOUT_MILLIS = 30_000;

    private AiHttpTimeouts() {}

    /**
     * 読み取りタイムアウトをreadTimeoutMillis、接続タイムアウトをCONNECT_TIMEOUT_MILLISにして
     * 該当するHttpClientに適用する。
     * @param client 設定するHttpClient
     * @param readTimeoutMillis 読み取りタイムアウト（ミリ秒）
     */
    public static void apply(HttpClient client, int readTimeoutMillis) {
        // The caller sets only the read timeout. Connect is always CONNECT_TIMEOUT_MILLIS (30 000
        // ms), whatever read value is passed.
        client.setTimeout(readTimeoutMillis);
        client.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
    }
}
