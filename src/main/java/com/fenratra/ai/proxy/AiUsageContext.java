package com.fenratra.ai.proxy;

import com.infoteria.fenratra.security.aac.User;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * AI 호출의 사용량 로깅에 필요한 사용자·세션·메시지·작업 정보를 운반하는 컨텍스트.
 */
public final class AiUsageContext {

    /** 히어링 작업명. */
    public static final String OP_HEARING = "hearing";

    /** QA 작업명. */
    public static final String OP_QA = "qa";

    /** 플로우 생성 작업명. */
    public static final String OP_FLOW_GENERATION = "flow_generation";

    private final User _user;
    private final String _sessionId;
    private final String _messageId;
    private final String _operationType;
    /**
     * Atomic so that concurrent sends sharing one context still get distinct call indexes.
     */
    private final AtomicInteger _callCounter = new AtomicInteger(0);

    /**
     * @param user          로깅 귀속용 사용자
     * @param sessionId     세션 식별자
     * @param messageId     메시지 식별자
     * @param operationType 작업명
     */
    public AiUsageContext(User user, String sessionId, String messageId, String operationType) {
        // No argument is checked. Null values are passed through to the usage logs as they are.
        _user = user;
        _sessionId = sessionId;
        _messageId = messageId;
        _operationType = operationType;
    }

    public User getUser() {
        return _user;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getMessageId() {
        return _messageId;
    }

    public String getOperationType() {
        return _operationType;
    }

    /** 호출 카운터를 1 증가시켜 반환. 첫 호출은 1. */
    public int incrementAndGetCall() {
        return _callCounter.incrementAndGet();
    }
}
