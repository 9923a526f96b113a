package com.fenratra.ai.qa.faq;

import com.fenratra.ai.error.AiException;

/**
 * 公式 FAQ index を取得する取得元の抽象。
 */
public interface FaqIndexSource {

    /**
     * FAQ index を取得する。前回取得時の ETag を渡すと、内容が変わっていなければ
     * 本文を返さない (304 相当) ことを意図する。失敗時は例外。
     *
     * @param etag 前回取得時の ETag。未取得なら null
     * @return 取得結果
     * @throws AiException 取得に失敗した場合
     */
    FetchResult fetch(String etag) throws AiException;

    /**
     * 取得結果。
     *
     * @param notModified true の場合、内容は変わっておらず本文はない (前回の索引をそのまま使う)
     * @param body        index の JSON 本文。notModified の場合は null
     * @param etag        今回のレスポンスの ETag。未提供なら null
     */
    record FetchResult(boolean notModified, String body, String etag) {}
}
