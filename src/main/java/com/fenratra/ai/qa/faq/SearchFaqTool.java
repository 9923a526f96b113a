/*
 * Exposes FaqIndex search as the "searchFaq" tool. Registration supplies the description, the
 * parameter record and a handler that ignores the context. The handler caps the requested count,
 * runs the search and serializes each hit with its absolute URL. An index failure does not escape
 * the handler; it comes back as a JSON error object in the text result.
 */
package com.fenratra.ai.qa.faq;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.qa.QaContext;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.List;

/**
 * 公式 FAQ をキーワード検索するツール。
 * 返却は {@link TextToolResult} で JSON 文字列とする。
 */
public class SearchFaqTool implements ToolModule<QaContext> {

    /** ツール名。 */
    public static final String TOOL_NAME = "searchFaq";

    /**
     * Used when the caller omits maxResults.
     */
    private static final int DEFAULT_MAX_RESULTS = 3;
    /**
     * Upper bound on maxResults only; no lower bound is applied.
     */
    private static final int HARD_MAX_RESULTS = 10;

    private final FaqIndex _index;

    /**
     * @param index 公式 FAQ 索引
     */
    public SearchFaqTool(FaqIndex index) {
        _index = index;
    }

    /**
     * ツールのパラメータ。
     *
     * @param query      検索キーワード (スペース区切り)
     * @param maxResults 返す最大件数。省略時 3、上限 10
     */
    public record SearchFaqParams(
            @Schema( description = "検索キーワード。ユーザーの質問文をそのまま渡さず、" +
                    "キーワードを 2〜4 語、スペース区切りで抽出して渡すこと。" +
                    "例: 「フローサービスのログの出力先を変更したいのですが」→ 'ログ 出力先 変更'、" +
                    "「Excel ファイルを読み込むときにメモリ不足のエラーが出ます」→ 'Excel メモリ不足'。" +
                    "丁寧語や前置きを含めると、内容ではなく文体が似ているだけの無関係な FAQ に当たる。",
                    required = true )

            String query,

            @Schema( description = "返す最大件数 (省略時 3、上限 10)。" +
                    "まず既定で試し、候補が足りないときだけ増やすこと。" )

            Integer maxResults
    ) {}

    @Override
    public void registerInto(ToolRegistry<QaContext> registry) {
        registry.tool( TOOL_NAME,
                "公式 FAQ をキーワード検索して、該当する Q&A (質問文・回答本文・URL) を関連度順に返す。" +
                        "FAQ は実際の問い合わせ由来で、「〜できますか」「〜がうまくいかない」「このエラーは何か」といった可否・制限事項・落とし穴・エラー対処が中心。" +
                        "reference が持たない情報を補う。query はユーザーの質問文そのままではなくキーワードを渡すこと。" +
                        "戻り値は関連度順の候補なので、question と answer を読んで本当に該当するものだけを使い、無関係なものは回答にも引用にも使わないこと。" +
                        "listReferenceDocs / readReferenceDoc と同一ターンで並列に呼んでよい。",
                SearchFaqParams.class,
                (params, context) -> new TextToolResult( search( params ) ) );
    }

    private String search(SearchFaqParams params) {
        // For example, 25 becomes 10 and null becomes 3. Zero or negative values pass through
        // unchanged, and FaqSearch then returns no hits.
        int max = params.maxResults() != null
                ? Math.min( params.maxResults(), HARD_MAX_RESULTS )
                : DEFAULT_MAX_RESULTS;
        try {
            // A null or blank query yields no units in FaqSearch, so the result is an empty
            // results array rather than an error.
            List<FaqEntry> hits = _index.search( params.query(), max );
            return JsonUtil.toJsonString( toJson( hits ) );
        }
        catch (AiException e) {
            // 索引が取得できない場合もエラーにせず、その旨をツール結果として返す
            JsonObject err = new JsonObject();
            // Returned as the tool's text result instead of thrown, so the caller gets a message
            // it can read when the index is unavailable.
            err.addProperty( "error", "FAQ is unavailable: " + e.getMessage() );
            return JsonUtil.toJsonString( err );
        }
    }

    private JsonObject toJson(List<FaqEntry> hits) {
        // This is the same base that FaqIndex.resolveReference uses, so URLs here match the ones
        // in resolved references.
        String baseUrl = _index.pageBaseUrl();
        JsonArray results = new JsonArray();
        for (FaqEntry e : hits) {
            JsonObject object = new JsonObject();
            object.addProperty( "faqId", e.faqId() );
            // The entry's title is exposed under the key "category".
            object.addProperty( "category", e.title() );
            object.addProperty( "question", e.question() );
            object.addProperty( "answer", e.answer() );
            object.addProperty( "url", e.absoluteUrl( baseUrl ) );
            results.add( object );
        }
        JsonObject out = new JsonObject();
        // The output is always shaped as {"results":[...]}, and the array is empty when nothing
        // matches.
        out.add( "results", results );
        return out;
    }
}
