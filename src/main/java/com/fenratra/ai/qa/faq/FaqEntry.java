package com.fenratra.ai.qa.faq;

import com.google.gson.annotations.SerializedName;
import com.infoteria.fenratra.util.StringUtil;

/**
 * 静的ホスティングされる FAQ index ({@code qa/faq.json}) の 1 エントリ。
 *
 * <p>{@code url} は {@code qa/faq.json} からの相対 URL で、{@link FaqIndex} が
 * 「{@code qa/faq.json} が置かれたディレクトリ」を基準に絶対 URL へ解決する。
 */
public record FaqEntry(
        @SerializedName("faq_id") String faqId,
        String question,
        String answer,
        String title,
        String url) {

    /**
     * 相対 {@link #url()} を絶対 URL へ解決する。
     *
     * @param pageBaseUrl {@code qa/faq.json} が置かれたディレクトリの URL
     * @return 絶対 URL
     */
    public String absoluteUrl(String pageBaseUrl) {
        return pageBaseUrl + url;
    }

    /**
     * index に必須の項目 ({@code faq_id} / {@code question} / {@code url}) が揃っているか。
     * 壊れた行の判定に使う。
     */
    public boolean hasRequiredFields() {
        // Only faq_id, question and url are required. title and answer may be null, and FaqSearch
        // normalizes them to "".
        return !StringUtil.isEmpty(faqId) && !StringUtil.isEmpty(question) && !StringUtil.isEmpty(url);
    }
}
