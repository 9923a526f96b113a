package com.fenratra.ai.proxy;

/**
 * proxy API 키 만료(409) 시 재발급 동작 계약.
 *
 * <p>{@link AiProxyMessagesClient} 는 {@code /messages} 호출이 409({@code AI_SUBSCRIPTION_EXPIRED})로
 * 끝나면 이 renewer 를 호출한 뒤, 키 제공자에서 다시 읽은 키로 1회 재시도한다.
 */
@FunctionalInterface
public interface AiProxyRenewer {

    /**
     * 키 재발급을 시도한다.
     *
     * @param usedProxyKey 409 를 받은 호출에서 사용된 키
     * @return 재발급 성공 여부
     */
    boolean renew(String usedProxyKey);
}
