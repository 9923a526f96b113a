package com.fenratra.ai.feature;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.error.OutputParseException;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.proxy.AiProxySystemContent;
import com.fenratra.ai.proxy.AiProxyTool;
import com.fenratra.ai.proxy.AiUsageContext;
import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper implementing the core Messages-API tool-use loop.
 *
 * Each iteration sends the history (with its tail marked for caching) to the {@link AiProxyClient}.
 * A response with {@code tool_use} blocks is handed to the {@link ToolTurnHandler}, which appends the
 * round to the history; a response without them is final text and goes to the {@link FinalTextHandler}.
 * Unparseable final text is retried with a corrective user message; truncated output and iteration
 * exhaustion end the loop with an {@link AiException}.
 */
public final class AiToolLoop {

	private AiToolLoop() {}

	/** Per-round callback for a turn that carries client-side {@code tool_use} blocks. */
	@FunctionalInterface
	public interface ToolTurnHandler<R> {
		/**
		 * Handles one tool-use round and appends it to {@code history}. Returning non-null ends the loop
		 * immediately and that value is the final result; return null to keep looping.
		 */
		R handle(AiProxyChatResponse resp, List<AiProxyMessage> history) throws AiException;
	}

	/** Maps the model's final text to the feature's response, or throws to trigger an output parse retry. */
	@FunctionalInterface
	public interface FinalTextHandler<R> {
		R handle(String text) throws AiException;
	}

	/**
	 * Static, per-feature loop parameters (model, system prompt, tools, token/iteration budget, op label,
	 * and the error code for iteration exhaustion). The mutable messages list is owned by
	 * {@link #run}'s {@code history} argument and mutated in place.
	 */
	public record Spec(String modelName, List<AiProxySystemContent> system, List<AiProxyTool> toolSpecs,
			int maxTokens, Double temperature, int maxIterations, String opLabel, AiErrorCode iterationLimitError) {
	}

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(AiToolLoop.class);
	/** Max retries when the AI returns unparseable output. */
	private static final int MAX_PARSE_RETRIES = 2;
	/** Corrective user message appended on a parse retry. */
	private static final String PARSE_CORRECTION =
			"[System] Your previous message could not be parsed. Respond with ONLY one JSON object matching the required schema — no explanatory text, no markdown code fences.";

	/** True when this response ran out of output budget ({@code stop_reason = max_tokens}). */
	private static boolean isTruncated(AiProxyChatResponse resp) {
		// The constant is compared first, so a null stop reason counts as not truncated.
		return "max_tokens".equals(resp.stopReason());
	}

	/**
	 * Entry point without parse give-up or truncation handlers.
	 */
	public static <R> R run(AiProxyClient client, AiUsageContext usageCtx, Spec spec,
			List<AiProxyMessage> history, ToolTurnHandler<R> onToolTurn, FinalTextHandler<R> onFinalText) throws AiException {
		return run(client, usageCtx, spec, history, onToolTurn, onFinalText, null, null);
	}

	/**
	 * Entry point with a parse give-up handler but no truncation handler.
	 */
	public static <R> R run(AiProxyClient client, AiUsageContext usageCtx, Spec spec,
			List<AiProxyMessage> history, ToolTurnHandler<R> onToolTurn, FinalTextHandler<R> onFinalText,
			FinalTextHandler<R> onParseGiveUp) throws AiException {
		return run(client, usageCtx, spec, history, onToolTurn, onFinalText, onParseGiveUp, null);
	}

	/** Returns a copy of the history whose last message carries a trailing cache-control marker. */
	private static List<AiProxyMessage> cached(List<AiProxyMessage> history) {
		// The marker goes on a copy, so the caller's history never keeps it and markers from
		// earlier rounds do not pile up. A null or empty history is returned unchanged.
		if (history != null && !history.isEmpty()) {
			List<AiProxyMessage> ret = new ArrayList<>(history);
			int last = ret.size() - 1;
			ret.set(last, ret.get(last).withTrailingCacheControl());
			return ret;
		}
		return history;
	}

	/**
	 * Full entry point. {@code onParseGiveUp} handles final text that is still unparseable after the
	 * retries, and {@code onTruncated} handles a plain-text turn cut off at max_tokens. Null keeps the
	 * respective failure as an {@link AiException}.
	 */
	public static <R> R run(AiProxyClient client, AiUsageContext usageCtx, Spec spec,
			List<AiProxyMessage> history, ToolTurnHandler<R> onToolTurn, FinalTextHandler<R> onFinalText,
			FinalTextHandler<R> onParseGiveUp, FinalTextHandler<R> onTruncated) throws AiException {
		int parseRetries = 0;
		// Every request counts against maxIterations, including tool rounds, empty replies and
		// parse retries. With 10 iterations and 2 parse retries, 8 remain for everything else. A
		// value of 0 or less sends nothing and goes straight to the limit error.
		for (int i = 0; i < spec.maxIterations(); i++) {
			AiProxyChatRequest req = new AiProxyChatRequest(
					spec.modelName(), spec.system(), cached(history),
					spec.toolSpecs(), AiProxyChatRequest.Thinking.DISABLED, spec.maxTokens(), spec.temperature());
			AiProxyChatResponse resp = client.send(req, usageCtx);
			// A tool_use turn truncated at max_tokens may carry half-written arguments, so it is unusable.
			if (resp.hasToolUses()) {
				if (isTruncated(resp)) {
					throw new AiException(AiErrorCode.OUTPUT_TRUNCATED,
							"AI output truncated (max_tokens) during a tool_use turn in " + spec.opLabel());
				}
				// The handler must append the round to history. Otherwise the next request repeats
				// the same history.
				R early = onToolTurn.handle(resp, history);
				if (early != null) return early;
				continue;
			}
			String text = resp.getText();
			// Truncated plain text goes to neither onFinalText nor a parse retry.
			if (isTruncated(resp)) {
				if (onTruncated != null) {
					return onTruncated.handle(text);
				}
				throw new AiException(AiErrorCode.OUTPUT_TRUNCATED,
						"AI output truncated (max_tokens) in " + spec.opLabel());
			}
			// Nothing is added to history here, so the next request is identical and this attempt
			// still uses up an iteration.
			if (StringUtil.isEmpty(text)) {
				// Empty, non-tool response: warn and continue the loop.
				LOGGER.warn("AI returned empty response, continuing", usageCtx, "operation", spec.opLabel(),
						"iteration", (i + 1) + "/" + spec.maxIterations());
				continue;
			}
			try {
				// Only OutputParseException triggers a retry. Any other AiException from the
				// handler propagates at once.
				return onFinalText.handle(text);
			} catch (OutputParseException e) {
				// With MAX_PARSE_RETRIES = 2, onFinalText runs at most three times per call, if
				// enough iterations remain.
				if (parseRetries < MAX_PARSE_RETRIES) {
					parseRetries++;
					LOGGER.warn("AI output parse failed, requesting valid JSON", usageCtx, "operation", spec.opLabel(),
							"parse_retry", parseRetries + "/" + MAX_PARSE_RETRIES);
					// The rejected reply and the correction stay in the caller's history after the
					// call returns.
					history.add(AiProxyMessage.assistant(resp.content()));
					history.add(AiProxyMessage.user(PARSE_CORRECTION));
					continue;
				}
				if (onParseGiveUp != null) {
					LOGGER.warn("AI output unparseable after retries, using lenient fallback", usageCtx, "operation", spec.opLabel());
					// The give-up handler gets the last unparseable text, and anything it throws
					// propagates without another retry.
					return onParseGiveUp.handle(text);
				}
				throw new AiException(AiErrorCode.GENERATION_FAILED,
						"AI output could not be parsed after " + MAX_PARSE_RETRIES + " retries in " + spec.opLabel(), e);
			}
		}
		// This is also reached when iterations run out during parse retries. That case is reported
		// with iterationLimitError, not GENERATION_FAILED.
		throw new AiException(spec.iterationLimitError(),
				"Tool iteration limit (" + spec.maxIterations() + ") exceeded in " + spec.opLabel());
	}
}
