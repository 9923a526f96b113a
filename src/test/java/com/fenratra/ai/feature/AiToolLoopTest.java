/*
 * Drives AiToolLoop.run with a scripted client that returns canned responses in order and counts
 * its requests. The tests check three things. Unparseable final text is retried with a correction
 * added to the history, and then a give-up handler or an exception takes over. A reply cut off at
 * max_tokens goes to a truncation handler or raises OUTPUT_TRUNCATED. Every request, tool turns
 * included, counts toward the spec's iteration limit.
 */
package com.fenratra.ai.feature;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.error.OutputParseException;
import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.proxy.AiUsageContext;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AiToolLoopTest {

	/**
	 * The 4 matches the request count the iteration-limit test expects. GENERATION_FAILED is the
	 * code the loop's own exceptions carry under this spec.
	 */
	private static final AiToolLoop.Spec SPEC = new AiToolLoop.Spec("m", List.of(), List.of(), 100, null, 4,
			"test", AiErrorCode.GENERATION_FAILED);
	/**
	 * Stands in for output parsing: any text not starting with a brace throws
	 * OutputParseException, which the loop treats as an unparseable reply to retry.
	 */
	private static final AiToolLoop.FinalTextHandler<String> PARSE = t -> {
		if (!t.startsWith("{")) throw new OutputParseException("not json");
		return t;
	};

	/**
	 * A response with one text block and the given stop reason; null means no stop reason at all.
	 */
	private static AiProxyChatResponse text(String t, String stop) {
		return new AiProxyChatResponse(null, null, null, null, List.of(AiProxyContentBlock.text(t)), stop, null, null, null);
	}

	/**
	 * A response with a single tool_use block (id t1, tool x, empty input), used to check how stop
	 * reasons apply to tool turns.
	 */
	private static AiProxyChatResponse toolUse(String stop) {
		return new AiProxyChatResponse(null, null, null, null,
				List.of(AiProxyContentBlock.toolUse("t1", "x", new JsonObject())), stop, null, null, null);
	}

	/** A client answering from a script and counting the requests. */
	private static final class Script implements AiProxyClient {
		final Deque<AiProxyChatResponse> answers;
		int calls;

		Script(AiProxyChatResponse... a) { answers = new ArrayDeque<>(List.of(a)); }

		@Override
		public AiProxyChatResponse send(AiProxyChatRequest req, AiUsageContext ctx) {
			calls++;
			// ArrayDeque.pop throws once the script runs out, so a loop making more requests than
			// scripted fails the test instead of hanging.
			return answers.pop();
		}
	}

	/**
	 * The tool handler appends a user "tool" message to the history and returns null. The give-up
	 * and truncation handlers may be null, which the tests use to force exceptions.
	 */
	private static String run(Script s, List<AiProxyMessage> history, AiToolLoop.FinalTextHandler<String> giveUp,
			AiToolLoop.FinalTextHandler<String> truncated) throws AiException {
		return AiToolLoop.run(s, null, SPEC, history, (resp, h) -> { h.add(AiProxyMessage.user("tool")); return null; },
				PARSE, giveUp, truncated);
	}

	@Test
	void retriesUnparseableOutputTwiceThenGivesUp() throws Exception {
		List<AiProxyMessage> history = new ArrayList<>(List.of(AiProxyMessage.user("q")));
		// Two rejected replies and then "{}" succeed on the third request.
		assertEquals("{}", run(new Script(text("a", null), text("b", null), text("{}", null)), history, null, null));
		// Each retry keeps the rejected reply and the correction.
		assertEquals(5, history.size());
		assertTrue(history.get(2).content().get(0).text().startsWith("[System]"));

		// The fourth scripted answer is never fetched: after three unparseable replies the loop
		// hands the last text, "c", to the give-up handler, which is why calls is 3.
		Script s = new Script(text("a", null), text("b", null), text("c", null), text("{}", null));
		assertEquals("gave up on c", run(s, new ArrayList<>(), t -> "gave up on " + t, null));
		assertEquals(3, s.calls);
		// Without a give-up handler the third failure becomes an AiException that carries the
		// spec's error code and wraps the parse error.
		AiException e = assertThrows(AiException.class,
				() -> run(new Script(text("a", null), text("b", null), text("c", null)), new ArrayList<>(), null, null));
		assertEquals(AiErrorCode.GENERATION_FAILED, e.getCode());
		assertInstanceOf(OutputParseException.class, e.getCause());
	}

	@Test
	void truncation() throws Exception {
		// The truncation handler receives the partial text "par" and its return value becomes the
		// result.
		assertEquals("cut: par", run(new Script(text("par", "max_tokens")), new ArrayList<>(), null, t -> "cut: " + t));
		assertEquals(AiErrorCode.OUTPUT_TRUNCATED, assertThrows(AiException.class,
				() -> run(new Script(text("par", "max_tokens")), new ArrayList<>(), null, null)).getCode());
		// A cut-off tool turn is never handed on, even with a truncation handler.
		assertEquals(AiErrorCode.OUTPUT_TRUNCATED, assertThrows(AiException.class,
				() -> run(new Script(toolUse("max_tokens")), new ArrayList<>(), null, t -> "cut")).getCode());
	}

	@Test
	void everyRequestCountsAgainstTheIterationLimit() {
		// The tool turn and the three unparseable texts ("", "a", "b") use up the four requests,
		// so the final "{}" is never reached. The exception carries this spec's AI_TEMPORARY code,
		// not the shared SPEC's code.
		Script s = new Script(toolUse("tool_use"), text("", null), text("a", null), text("b", null), text("{}", null));
		AiToolLoop.Spec spec = new AiToolLoop.Spec("m", List.of(), List.of(), 100, null, 4, "test", AiErrorCode.AI_TEMPORARY);
		AiException e = assertThrows(AiException.class, () -> AiToolLoop.run(s, null, spec, new ArrayList<>(),
				(resp, h) -> null, PARSE));
		assertEquals(AiErrorCode.AI_TEMPORARY, e.getCode());
		assertEquals(4, s.calls);
	}
}
