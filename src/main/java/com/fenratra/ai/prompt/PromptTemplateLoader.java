/*
 * Reads a prompt template from the classpath as UTF-8, converts CRLF line endings to LF and fills
 * in the product name, leaving other placeholders for the caller. A missing resource raises
 * IllegalStateException and a read failure raises UncheckedIOException.
 */
package com.fenratra.ai.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

// 機能説明: クラスパス上のプロンプトテンプレートを読み込むヘルパー
public final class PromptTemplateLoader {
    private static final String PRODUCT_NAME_PLACEHOLDER = "{productName}";

    private PromptTemplateLoader() {}

    /**
     * クラスパス上のテンプレートを UTF-8 で読み込み、{productName} を製品名に置き換えて返す。
     * その他のプレースホルダーは呼び出し側が置き換えるため、そのまま残す。
     * @param resourcePath クラスパス上のパス (例: prompts/system-prompt-hearing.md)
     * @return テンプレート本文
     */
    public static String loadPrompt(String resourcePath) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // A thread may have no context class loader; falling back to this class's loader keeps the
        // resource lookup working there.
        if (cl == null) cl = PromptTemplateLoader.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("Prompt resource not found: " + resourcePath);
            }
            // Converting CRLF to LF makes the text identical whichever line endings the template
            // file was saved with.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
            return text.replace(PRODUCT_NAME_PLACEHOLDER, AiProductName.get());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read prompt resource: " + resourcePath, e);
        }
    }
}
