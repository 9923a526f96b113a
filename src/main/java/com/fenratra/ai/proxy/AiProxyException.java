/*
 * Checked exception for a failed AI proxy call, carrying a Kind category beside the message and
 * optional cause so callers can branch on getKind.
 */
package com.fenratra.ai.proxy;

/**
 * AI Proxy 호출 실패.
 */
public class AiProxyException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Kind {
        AUTH_FAILED,
        CONNECTION_FAILED,
        CONFIG_ERROR,
        SERVER_ERROR,
        MAINTENANCE
    }

    /**
     * Not null-checked, so getKind returns whatever either constructor received.
     */
    private final Kind _kind;

    public AiProxyException(Kind kind, String message) {
        super(message);
        _kind = kind;
    }

    public AiProxyException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        _kind = kind;
    }

    public Kind getKind() {
        return _kind;
    }
}
