/*
 * Picks the product name placed into prompt templates, falling back to a fixed Japanese default
 * when ProductInfo gives no name.
 */
package com.fenratra.ai.prompt;

import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.version.ProductInfo;

// 機能説明: プロンプトテンプレートに挿入する製品名を解決するヘルパー
public final class AiProductName {
    static final String DEFAULT_PRODUCT_NAME = "データ連携プラットフォーム";

    private AiProductName() {}

    /**
     * プロンプトテンプレートで使用する製品名を返す。
     * 製品情報が利用できない場合はデフォルト名を返す。
     * @return プロンプトテンプレートに挿入する製品名。製品情報が利用できない場合はデフォルト名
     */
    public static String get() {
        String name = ProductInfo.getName();
        // A name that StringUtil.isEmpty reports as empty is treated the same as no name and is
        // replaced by DEFAULT_PRODUCT_NAME.
        return !StringUtil.isEmpty(name) ? name : DEFAULT_PRODUCT_NAME;
    }
}
