/*
 * A Gson-serialized cache_control value for a content block, with one shared "ephemeral" instance.
 */
package com.fenratra.ai.proxy;

// コンテンツブロックに付与するcache_controlの定義
public record AiProxyCacheControl(String type) {
    /**
     * Records are immutable, so every block can share this single instance.
     */
    private static final AiProxyCacheControl EPHEMERAL = new AiProxyCacheControl("ephemeral");

    // 説明: エフェメラルキャッシュ制御のシングルトンインスタンスを返す
    public static AiProxyCacheControl ephemeral() {
        return EPHEMERAL;
    }
}
