package com.fenratra.ai.qa.reference;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.qa.QaContext;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonObject;
import com.infoteria.fenratra.util.json.JsonUtil;

/**
 * Reads a single official Fenratra reference HTML doc, identified by its path
 * as returned from {@link ListReferenceDocsTool} (e.g.
 * <code>reference/component/CompName1.html</code>,
 * <code>reference/function/AstPadStart.html</code>,
 * <code>flowservice/branches.html</code>,
 * <code>flowadmin/backup.html</code>,
 * <code>guide/data.html</code>).
 *
 * <p>Returns the HTML page <em>as a tagged string</em> (HTML noise such as
 * head / script / style / comments / footer / pagetop is stripped; the
 * structural tags themselves are left intact). The model reads the markup
 * directly — there is no plain-text or structured intermediate.</p>
 *
 * <p>The path is resolved relative to the same locale-specific
 * {@code webapps/help/&lt;lang&gt;/flow/designer/} directory that
 * {@link ListReferenceDocsTool} reads from, and the file is required to live
 * under one of the known sub-dirs ({@code reference/component},
 * {@code reference/function}, {@code flowservice}, {@code flowadmin},
 * {@code guide}) so the tool cannot escape the help tree.</p>
 */
public class ReadReferenceDocTool implements ToolModule<QaContext> {

    public static final String TOOL_NAME = "readReferenceDoc";

    private final ReferenceDocReader _reader;

    public ReadReferenceDocTool(ReferenceDocReader reader) {
        _reader = reader;
    }

    @Override
    public void registerInto(ToolRegistry<QaContext> registry) {
        registry.tool(TOOL_NAME,
            "公式 reference HTML を 1 件読んで返す (タグ込みの raw HTML)。"
            + "path は 'reference/component/<name>.html' / 'reference/function/<name>.html' / "
            + "'flowservice/<name>.html' / 'flowadmin/<name>.html' / 'guide/<name>.html' "
            + "のいずれかの相対パス。1 ターン 1〜3 回程度を目安。"
            + "存在しない path を渡した場合、応答 JSON に availableDocs (同カテゴリの全 listing) が同梱されるので、そこから正しい path を選んで再試行すること。",
            ReadReferenceDocParams.class,
            (params, context) -> {
                // Every failure becomes a JSON text result, not an exception. A missing file adds
                // the DocType's listing as availableDocs. A blank path, a malformed path or a read
                // error carries only the message.
                try {
                    return new TextToolResult(_reader.readDoc(params.path()));
                } catch (ReferenceDocReader.DocNotFoundException ex) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", "doc not found: path=" + params.path());
                    err.add("availableDocs", JsonUtil.toJsonTree(ex.getCandidates()));
                    return new TextToolResult(JsonUtil.toJsonString(err));
                } catch (AiException ex) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", ex.getMessage());
                    return new TextToolResult(JsonUtil.toJsonString(err));
                }
            });
    }

    /**
     * The reader trims the path and drops any #anchor before checking it, so a pasted side-menu
     * href such as flowservice/branches.html#top is accepted.
     */
    public record ReadReferenceDocParams(
            @Schema(description = "reference HTML への相対パス。"
                + "'reference/component/<name>.html' / 'reference/function/<name>.html' / "
                + "'flowservice/<name>.html' / 'flowadmin/<name>.html' / "
                + "'guide/<name>.html' のいずれか。"
                + "listReferenceDocs 出力の <a href=\"...\"> 値や Markdown 行頭からそのまま転記できる。",
                required = true)
            String path
    ) {}
}
