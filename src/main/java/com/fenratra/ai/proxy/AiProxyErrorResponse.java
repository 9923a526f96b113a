/*
 * Structured error body from asaiproxy, read by AiProxyAdminClient to get error messages and
 * detect maintenance.
 */
package com.fenratra.ai.proxy;

import com.google.gson.annotations.SerializedName;

// asaiproxyから返される構造化JSONエラー本体
public record AiProxyErrorResponse(
        String type,
        Detail error
) {
    /**
     * AiProxyAdminClient reads type, matched against "maintenance_error", and message, used as the
     * error detail. It does not read resetAt.
     */
    public record Detail(
            String type,
            String message,
            @SerializedName("reset_at") String resetAt
    ) {
    }
}
