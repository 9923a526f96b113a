package com.fenratra.ai.proxy;

import com.fenratra.ai.error.AiException;

public interface AiProxyClient {
    /**
     * リクエストを送信し、解析したレスポンスを返す。
     * @param req AIリクエスト
     * @param ctx AI呼び出しのコンテキスト
     */
    AiProxyChatResponse send(AiProxyChatRequest req, AiUsageContext ctx) throws AiException;

    // 機能説明: コンテキストなしで送信する便利メソッド
    default AiProxyChatResponse send(AiProxyChatRequest req) throws AiException {
        // Implementations of send(req, ctx) receive a null context from here, so they must accept
        // one.
        return send(req, null);
    }
}
