/*
 * Tests how AiProxyMessagesClient turns HTTP failures into AiErrorCode values and when it resends
 * a request. Fake overrides newHttpClient so each execute call pops the next scripted HttpResponse
 * or exception and records the Authorization header sent. Error codes are chosen from the
 * error.type in the body, except that a 504 always means timeout and an unreadable body is a
 * temporary error. A subscription_expired_error calls the renewer and retries once, and an
 * authentication_error retries only when the key supplier returns a different key.
 */
package com.fenratra.ai.proxy;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.infoteria.fenratra.httpclient.HttpClient;
import com.infoteria.fenratra.httpclient.HttpException;
import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpHeaders;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.httpclient.HttpResponse;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class AiProxyMessagesClientTest {

	/**
	 * A minimal successful body with one text block "hi".
	 */
	private static final String OK = "{\"content\":[{\"type\":\"text\",\"text\":\"hi\"}],\"stop_reason\":\"end_turn\"}";
	private static final AiProxyChatRequest REQ = new AiProxyChatRequest("m", List.of(),
			List.of(AiProxyMessage.user("q")), List.of(), AiProxyChatRequest.Thinking.DISABLED, 100, null);

	/** Answers from a script (a response or an exception each) and records the Authorization sent. */
	private static final class Fake extends AiProxyMessagesClient {
		/**
		 * Each entry is an HttpResponse to return or an IOException/HttpException to throw;
		 * popping past the end throws NoSuchElementException.
		 */
		final Deque<Object> script = new ArrayDeque<>();
		/**
		 * One entry per attempt, null when no Authorization header was sent, so its size counts
		 * the requests.
		 */
		final List<String> auth = new ArrayList<>();

		Fake(Supplier<String> key, AiProxyRenewer renewer, Object... answers) {
			// The URL is never dialed because newHttpClient is overridden.
			super("http://127.0.0.1:1/v1/", key, renewer);
			script.addAll(List.of(answers));
		}

		@Override
		protected HttpClient newHttpClient(boolean forSSL) {
			return new HttpClient() {
				@Override
				public HttpResponse execute(HttpRequest req) throws IOException, HttpException {
					HttpHeader h = req.getHeaders().getHeader("authorization");
					auth.add(h == null ? null : h.getValue());
					Object next = script.pop();
					if (next instanceof IOException e) throw e;
					if (next instanceof HttpException e) throw e;
					return (HttpResponse) next;
				}
			};
		}
	}

	/**
	 * A null body becomes a response with no bytes, for the empty-body case.
	 */
	private static HttpResponse res(int status, String body) {
		return new HttpResponse(status, new HttpHeaders(), body == null ? null : body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds an error envelope of the given type with a fixed reset_at, which getResetAt is
	 * expected to carry through.
	 */
	private static String err(String type) {
		return "{\"type\":\"error\",\"error\":{\"type\":\"" + type + "\",\"message\":\"m\",\"reset_at\":\"2030-01-01T00:00:00Z\"}}";
	}

	/** The answer is given twice, as subscription_expired_error is retried once. */
	private static AiException fail(Object answer) {
		// Key "k" and no renewer; each case is mapped to the code of the exception send throws.
		return assertThrows(AiException.class, () -> new Fake(() -> "k", null, answer, answer).send(REQ));
	}

	@Test
	void mapsErrorsByBodyTypeNotStatus() {
		// The body type wins over the status: a 429, 409 and 503 map by body, a plain-text 401
		// falls to AI_TEMPORARY, and a 504 maps to AI_TIMEOUT even with a rate_limit body.
		Object[][] cases = {
				{res(429, err("rate_limit_error")), AiErrorCode.RATE_LIMIT},
				{res(409, err("subscription_expired_error")), AiErrorCode.AI_SUBSCRIPTION_EXPIRED},
				{res(503, err("maintenance_error")), AiErrorCode.AI_MAINTENANCE},
				{res(403, err("ai_disabled_error")), AiErrorCode.AI_DISABLED},
				{res(401, err("authentication_error")), AiErrorCode.AI_UNAUTHORIZED},
				{res(500, err("api_error")), AiErrorCode.AI_TEMPORARY},
				{res(500, err("timeout_error")), AiErrorCode.AI_TIMEOUT},
				{res(400, err("request_rejected_error")), AiErrorCode.REQUEST_REJECTED},
				{res(400, err("invalid_request_error")), AiErrorCode.UNKNOWN},
				{res(400, err("whatever_error")), AiErrorCode.AI_TEMPORARY},
				{res(401, "Unauthorized"), AiErrorCode.AI_TEMPORARY},
				{res(504, "<html>gateway</html>"), AiErrorCode.AI_TIMEOUT},
				{res(504, err("rate_limit_error")), AiErrorCode.AI_TIMEOUT},
				{res(200, "{not json"), AiErrorCode.AI_TEMPORARY},
				{res(200, null), AiErrorCode.AI_TEMPORARY},
				{new SocketTimeoutException("read"), AiErrorCode.AI_TIMEOUT},
				{new IOException("refused"), AiErrorCode.AI_CONNECTION_FAILED},
				{new HttpException("protocol", null), AiErrorCode.AI_CONNECTION_FAILED},
		};
		for (Object[] c : cases) {
			assertEquals(c[1], fail(c[0]).getCode(), () -> String.valueOf(c[0]));
		}
		// reset_at is copied from the error body; a non-JSON body leaves it null.
		assertEquals("2030-01-01T00:00:00Z", fail(res(429, err("rate_limit_error"))).getResetAt());
		assertNull(fail(res(504, "x")).getResetAt());
	}

	@Test
	void renewsOnceAfterSubscriptionExpired() throws Exception {
		AtomicReference<String> key = new AtomicReference<>("old");
		List<String> renewed = new ArrayList<>();
		// The renewer receives the key that failed, switches the supplier to "new" and reports
		// success.
		Fake c = new Fake(key::get, used -> { renewed.add(used); key.set("new"); return true; },
				res(409, err("subscription_expired_error")), res(200, OK));
		assertEquals("hi", c.send(REQ).getText());
		assertEquals(List.of("old"), renewed);
		// The retry reads the key again, so it carries the renewed key.
		assertEquals(List.of("Bearer old", "Bearer new"), c.auth);

		// A second expiry ends it: one retry only, even when the renewer changes nothing.
		Fake twice = new Fake(() -> "k", used -> false,
				res(409, err("subscription_expired_error")), res(409, err("subscription_expired_error")), res(200, OK));
		assertEquals(AiErrorCode.AI_SUBSCRIPTION_EXPIRED, assertThrows(AiException.class, () -> twice.send(REQ)).getCode());
		// Two attempts, both with the same key; the third scripted response is never used.
		assertEquals(List.of("Bearer k", "Bearer k"), twice.auth);
	}

	@Test
	void retriesUnauthorizedOnlyWhenTheKeyChanged() throws Exception {
		List<String> keys = new ArrayList<>(List.of("old", "new"));
		// The supplier returns "old" on the first read and "new" on every later one.
		Fake changed = new Fake(() -> keys.size() > 1 ? keys.remove(0) : keys.get(0), null,
				res(401, err("authentication_error")), res(200, OK));
		assertEquals("hi", changed.send(REQ).getText());
		assertEquals(List.of("Bearer old", "Bearer new"), changed.auth);

		// Covers a second key equal to the first and an empty second key; neither leads to a
		// retry.
		for (String after : new String[] {"same", ""}) {
			List<String> seq = new ArrayList<>(List.of("same", after));
			Fake c = new Fake(() -> seq.size() > 1 ? seq.remove(0) : seq.get(0), null,
					res(401, err("authentication_error")), res(200, OK));
			assertEquals(AiErrorCode.AI_UNAUTHORIZED, assertThrows(AiException.class, () -> c.send(REQ)).getCode());
			// Only the first request is made.
			assertEquals(1, c.auth.size());
		}
	}
}
