/*
 * Registers Catalog.readCatalogFile as the tool readCatalogFile, taking one relativePath parameter
 * and wrapping the file text or the error listing as a text result; the context value is ignored.
 */
package com.fenratra.ai.hearing.catalog;

import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;

public class CatalogReadTool<C> implements ToolModule<C> {

    public static final String READ_CATALOG_FILE_TOOL = "readCatalogFile";

    private final Catalog _catalog;

    public CatalogReadTool(Catalog catalog) {
        _catalog = catalog;
    }

    public record ReadCatalogFileParams(
            @Schema(description = "カタログディレクトリ内の相対パス。サブディレクトリ付き必須。例: 'components/database.md'", required = true)
            String relativePath) {
    }

    @Override
    public void registerInto(ToolRegistry<C> registry) {
        // The description tells the caller to send a nonexistent path to get the file list, which
        // works because an unknown path returns the error listing instead of failing.
        registry.tool(
                READ_CATALOG_FILE_TOOL,
                "XFP生成のカタログドキュメントを読む。"
                        + "relativePath は必ずサブディレクトリ付きで指定すること: 'components/< file>.md' / 'functions/< file>.md'。"
                        + "例: 'components/database.md', 'functions/date.md'。"
                        + "該当ファイルが分からない場合、存在しないパスを投げればエラー応答に全ファイル一覧が返るので、そこから選ぶこと。",
                ReadCatalogFileParams.class,
                (p, ctx) -> new TextToolResult(_catalog.readCatalogFile(p.relativePath()))
        );
    }
}
