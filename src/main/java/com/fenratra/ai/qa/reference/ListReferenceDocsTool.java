package com.fenratra.ai.qa.reference;

import com.fenratra.ai.qa.QaContext;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonObject;
import com.infoteria.fenratra.util.json.JsonUtil;

/**
 * Lists a type of Fenratra reference documentation (component / function /
 * flowservice / flowadmin / guide) as the raw listing HTML. Use it when you
 * don't know which doc (<code>reference/component/&lt;name&gt;.html</code> /
 * <code>reference/function/&lt;name&gt;.html</code> / <code>flowservice/&lt;name&gt;.html</code> /
 * <code>flowadmin/&lt;name&gt;.html</code> / <code>guide/&lt;name&gt;.html</code>) to read.
 *
 * <p>For <code>component</code> / <code>function</code> the listing has
 * <code>&lt;h4&gt;</code>-grouped categories with one <code>&lt;li&gt;</code>
 * per entry carrying <code>name</code>, <code>displayName</code>, and
 * <code>tooltip</code>.</p>
 *
 * <p>For <code>flowservice</code> / <code>flowadmin</code> / <code>guide</code>
 * the listing is the doc book's own sidemenu HTML. The model picks names from
 * the visible link texts and reads the target doc next.</p>
 */
public class ListReferenceDocsTool implements ToolModule<QaContext> {

    public static final String TOOL_NAME = "listReferenceDocs";

    private final ReferenceDocReader _reader;

    public ListReferenceDocsTool(ReferenceDocReader reader) {
        _reader = reader;
    }

    @Override
    public void registerInto(ToolRegistry<QaContext> registry) {
        registry.tool(TOOL_NAME,
            "指定 type の reference ドキュメント listing HTML を返す。"
            + "component / function はカテゴリ別の <h4> + <li> 構造 (各 <li> に name / displayName / tooltip)。"
            + "flowservice / flowadmin / guide は本体のサイドメニュー HTML (table/img/onClick はノイズ、<a href=\"...\">text</a> だけが意味)。"
            + "discovery (やりたいことから候補絞り込み) の最初の窓口として使い、"
            + "続けて readReferenceDoc で詳細を取りに行く。複数 type 欲しい時は同一ターンで複数回呼ぶ (parallel tool_use)。",
            ListReferenceDocsParams.class,
            (params, context) -> {
                // An unknown or null type is answered as a normal tool result of the form
                // {"error": "..."} instead of an exception; the message lists the five accepted
                // names.
                ReferenceDocReader.DocType t;
                try {
                    t = ReferenceDocReader.DocType.fromString(params.type());
                } catch (IllegalArgumentException e) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", e.getMessage());
                    return new TextToolResult(JsonUtil.toJsonString(err));
                }
                // Returns an empty string when the listing page is missing or unreadable. Parsing
                // the entries also fills the cache that later not-found replies from
                // readReferenceDoc reuse.
                return new TextToolResult(_reader.listDocsFormatted(t));
            });
    }

    /**
     * type must equal one of the five lower-case names exactly; matching is case-sensitive, so
     * "Component" is rejected.
     */
    public record ListReferenceDocsParams(
            @Schema(description = "ドキュメント種別。"
                + "'component' (コンポーネント一覧)、"
                + "'function' (マッパー関数一覧)、"
                + "'flowservice' (フローサービス概念のサイドメニュー)、"
                + "'flowadmin' (管理運用ドキュメントのサイドメニュー)、"
                + "'guide' (フローデザイナー操作ガイドのサイドメニュー) のいずれか。",
                required = true)
            String type
    ) {}
}
