package com.fenratra.ai.qa.faq;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.qa.dto.QaReference;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式 FAQ のインメモリ索引。{@link FaqIndexSource} から取得し、取得でき次第
 * {@link FaqSearch} を遅延構築して保持する。
 *
 * <p>再検証は {@link #REVALIDATE_INTERVAL_MILLIS} ごとに行い、
 * ETag 一致なら本文を再送させない。
 *
 * <p>index が取得できない間は定期的に再試行し、復旧すれば自動でキャッシュにのる。
 */
public class FaqIndex {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create( FaqIndex.class );

    /** 読み込み済み index を再検証する間隔。 */
    private static final long REVALIDATE_INTERVAL_MILLIS = 60 * 60 * 1000L;

    /** 読み込み失敗時の再試行間隔 (ネガティブキャッシュ)。 */
    private static final long NEGATIVE_CACHE_MILLIS = 10 * 60 * 1000L;

    private final FaqIndexSource _source;
    private final String _pageBaseUrl;

    private List<FaqEntry> _entries;
    private FaqSearch _search;
    private String _etag;
    /** 直近に再読み込みを試みた時刻。成否を問わず更新し、失敗時の連打を抑える。 */
    private long _lastCheckedMillis;

    /**
     * @param source   FAQ index の取得元
     * @param indexUrl {@code qa/faq.json} の URL (reference の相対 URL 解決の基準)
     */
    public FaqIndex(FaqIndexSource source, String indexUrl) {
        _source = source;
        _pageBaseUrl = toPageBaseUrl(indexUrl);
    }

    /**
     * FAQ 検索結果の reference に使う基準 URL。
     */
    public String pageBaseUrl() {
        return _pageBaseUrl;
    }

    /**
     * 質問文に関連する公式 FAQ を検索する。
     *
     * @param query      質問文
     * @param maxResults 最大件数
     * @return FAQ エントリ一覧 (関連度順)
     * @throws AiException index を取得できず、キャッシュもない場合
     */
    public synchronized List<FaqEntry> search(String query, int maxResults) throws AiException {
        ensureLoaded();
        // ensureLoaded either leaves _search non-null or throws. Both public methods are
        // synchronized, so the check-and-refresh sequence never runs concurrently.
        return _search.search(query, maxResults);
    }

    /**
     * FAQ id を、絶対 URL を持つ reference に解決する。
     *
     * @param faqId {@code qa/faq.json} の {@code faq_id}
     * @return faq タイプの reference
     * @throws AiException index を取得できない場合、または id が存在しない場合
     */
    public synchronized QaReference resolveReference(String faqId) throws AiException {
        ensureLoaded();
        for (FaqEntry e : _entries) {
            // Exact, case-sensitive match in a linear scan. Every stored entry passed
            // hasRequiredFields, and a null faqId argument simply matches nothing.
            if (e.faqId().equals(faqId)) {
                return new QaReference(e.question(), e.absoluteUrl(_pageBaseUrl), "faq");
            }
        }
        throw new AiException("unknown FAQ id: " + faqId);
    }

    private void ensureLoaded() throws AiException {
        boolean loaded = _search != null;
        // Zero means no attempt yet, so the first call always fetches, whatever the interval.
        if (_lastCheckedMillis != 0) {
            // While loaded, revalidate at most hourly. While never loaded, calls within 10 minutes
            // of a failure throw at once without touching the source.
            long interval = loaded ? REVALIDATE_INTERVAL_MILLIS : NEGATIVE_CACHE_MILLIS;
            if (currentTimeMillis() - _lastCheckedMillis < interval) {
                if (!loaded) {
                    throw new AiException("FAQ index is unavailable");
                }
                return;
            }
        }
        // 成否を問わず試行時刻を記録する
        _lastCheckedMillis = currentTimeMillis();

        try {
            refresh();
        }
        catch (AiException e) {
            // Failure on the first load propagates to the caller. After any successful load, a
            // failed refresh keeps the previous entries and ETag.
            if (!loaded) {
                LOGGER.warnSystem( "Failed to load FAQ index: " + e.getMessage() );
                throw e;
            }
            // 再検証だけ失敗したときは読み込み済みの古いキャッシュで答え続ける。
            LOGGER.warnSystem( "Failed to revalidate FAQ index, keeping cached copy: " + e.getMessage() );
        }
    }

    private void refresh() throws AiException {
        FaqIndexSource.FetchResult result = _source.fetch( _etag );
        // On 304 the existing _entries, _search and _etag are kept unchanged.
        if (result.notModified()) {
            return;
        }
        List<FaqEntry> parsed = parse( result.body() );
        // These fields are assigned only after parse succeeds. A malformed body leaves the old
        // ETag, so the next fetch does not get a 304 for the broken content.
        _entries = parsed;
        _search = new FaqSearch( parsed );
        _etag = result.etag();
    }

    private static List<FaqEntry> parse(String body) throws AiException {
        // JSON として壊れた本文は構造を検査する前に弾く
        FaqEntry[] parsed;
        try {
            parsed = JsonUtil.fromJson( body, FaqEntry[].class );
        }
        catch (JsonSyntaxException e) {
            throw new AiException( "FAQ index is not valid JSON: " + e.getMessage(), e );
        }
        if (parsed == null || parsed.length == 0) {
            throw new AiException( "FAQ index is empty" );
        }
        // 期待構造と違えば弾く
        if (!parsed[0].hasRequiredFields()) {
            throw new AiException( "FAQ index has unexpected structure (missing faq_id/question/url)" );
        }
        // Only the first row decides the structure. Later rows that are null or lack required
        // fields are dropped without error, so the result may be shorter than the array.
        List<FaqEntry> entries = new ArrayList<>( parsed.length );
        for (FaqEntry e : parsed) {
            if (e != null && e.hasRequiredFields()) {
                entries.add( e );
            }
        }
        return List.copyOf( entries );
    }

    /**
     * index URL からファイル名を取り除き、ページ基準 URL を求める。
     */
    private static String toPageBaseUrl(String indexUrl) {
        int slash = indexUrl.lastIndexOf( '/' );
        return slash >= 0 ? indexUrl.substring( 0, slash + 1 ) : indexUrl + "/";
    }

    /**
     * 現在時刻 (ミリ秒)。テストで再読み込み間隔をシミュレートするためにオーバーライドする。
     */
    long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
