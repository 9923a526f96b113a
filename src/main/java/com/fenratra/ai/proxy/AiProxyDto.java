/*
 * Request and response records for the subscription admin endpoints, used by AiProxyAdminClient
 * through JsonUtil. SerializedName maps the camelCase components to the snake_case JSON fields.
 * Expiry values are carried as ISO instant strings, not as Date.
 */
package com.fenratra.ai.proxy;

import com.google.gson.annotations.SerializedName;

// サブスクリプション管理エンドポイントへのHTTP呼び出しで使用されるリクエストおよびレスポンス型の集約
public final class AiProxyDto {
    /**
     * The private constructor means AiProxyDto only acts as a namespace for the nested records.
     */
    private AiProxyDto() {
    }

    // @param expiresAt ISOインスタントの有効期限
    public record RegisterPayload(
            String account,
            String password,
            @SerializedName("contract_id") String contractId,
            @SerializedName("subscription_external_id") String subscriptionExternalId,
            @SerializedName("expires_at") String expiresAt) {
    }

    // @param expiresAt ISOインスタントの有効期限
    public record RotatePayload(
            @SerializedName("subscription_external_id") String subscriptionExternalId,
            @SerializedName("expires_at") String expiresAt) {
    }

    /**
     * Serializes to a body of the form {"is_ai_enabled":true} for the ai-enabled endpoint.
     */
    public record AiEnabledPayload(
            @SerializedName("is_ai_enabled") boolean isAiEnabled) {
    }

    /**
     * setAiEnabled returns this echoed flag as the result of the call.
     */
    public record AiEnabledResponse(
            @SerializedName("is_ai_enabled") boolean isAiEnabled) {
    }

    // @param expiresAt 有効期限
    public record RegisterResponse(
            @SerializedName("account_id") String accountId,
            @SerializedName("subscription_id") String subscriptionId,
            @SerializedName("admin_key") String adminKey,
            @SerializedName("proxy_key") String proxyKey,
            @SerializedName("expires_at") String expiresAt) {
    }

    /**
     * getInfo rejects a reply whose subscription is null, so the wrapper is never handed back
     * empty.
     */
    public record InfoResponse(
            SubscriptionInfo subscription) {
    }

    // @param creditResetAt クレジットリセット時刻
    // @param expiresAt 有効期限
    public record SubscriptionInfo(
            String id,
            @SerializedName("credit_used") long creditUsed,
            @SerializedName("credit_reset_at") String creditResetAt,
            @SerializedName("expires_at") String expiresAt,
            @SerializedName("is_active") boolean isActive,
            @SerializedName("is_ai_enabled") boolean isAiEnabled,
            PlanInfo plan) {
    }

    /**
     * creditLimit is a long, matching credit_used in SubscriptionInfo.
     */
    public record PlanInfo(
            String name,
            @SerializedName("credit_limit") long creditLimit) {
    }
}
