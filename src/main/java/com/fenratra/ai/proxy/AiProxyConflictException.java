/*
 * Marks an HTTP 409 reply from the admin endpoints, which callers can catch by its type.
 */
package com.fenratra.ai.proxy;

public class AiProxyConflictException extends AiProxyException {
    private static final long serialVersionUID = 1L;

    // メッセージを指定して構築する
    public AiProxyConflictException(String message) {
        // The kind is SERVER_ERROR, as for other server failures, so only the class separates a
        // conflict from them.
        super(Kind.SERVER_ERROR, message);
    }

    // メッセージと原因を指定して構築する
    public AiProxyConflictException(String message, Throwable cause) {
        super(Kind.SERVER_ERROR, message, cause);
    }
}
