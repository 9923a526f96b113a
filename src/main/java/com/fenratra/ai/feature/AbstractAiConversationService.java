package com.fenratra.ai.feature;

import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.proxy.AiProxySystemContent;
import com.fenratra.ai.proxy.AiUsageContext;
import com.fenratra.ai.proxy.MessageConverter;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.session.ToolCall;
import com.fenratra.ai.tool.ToolRegistry;
import com.fenratra.ai.tool.ToolResult;
import com.infoteria.fenratra.security.aac.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Template for the per-feature conversation services. It centralizes the {@link AiToolLoop.Spec}, the
 * message conversion, the per-call {@link AiUsageContext}, and the response-to-entry bookkeeping inside
 * the {@code onToolTurn} callback, parameterized by the subclass's tool-context type {@code C}.
 *
 * <p>What stays with the leaves: building {@code C} from the user and the conversation
 * ({@link #createContext(User, List, List, String, SessionAttributes)}), and post-processing the final
 * text into the feature's response type {@code R} ({@link #onFinalText(String, List)}).
 */
public abstract class AbstractAiConversationService<C, R> {

	private final AiProxyClient _client;
	private final ToolRegistry<C> _registry;
	private final AiToolLoop.Spec _spec;
	private final String _opType;

	protected AbstractAiConversationService(AiProxyClient client, ToolRegistry<C> registry,
			String systemPrompt, int maxToolIterations, int maxTokens, Double temperature,
			String modelName, String opType) {
		this._client = client;
		this._registry = registry;
		this._opType = opType;
		// The system prompt is sent as a single cached block.
		List<AiProxySystemContent> system = List.of(AiProxySystemContent.textCached(systemPrompt));
		// registry.specs() is read once at construction. If the iteration limit is exhausted, the
		// error is reported as GENERATION_FAILED.
		this._spec = new AiToolLoop.Spec(modelName, system, registry.specs(),
				maxTokens, temperature, maxToolIterations, opType, AiErrorCode.GENERATION_FAILED);
	}

	/** Runs one conversational turn with no session-scoped attributes. */
	public final R converse(List<Message> clientMessages, User user, String sessionId) throws AiException {
		// A fresh SessionAttributes is made on each call, so nothing carries over between turns
		// through this overload.
		return converse(clientMessages, user, sessionId, new SessionAttributes());
	}

	/**
	 * Runs one conversational turn over the full transcript {@code clientMessages}. Tool rounds are
	 * recorded into a fresh entry list that is handed to the feature's hooks.
	 */
	public final R converse(List<Message> clientMessages, User user, String sessionId, SessionAttributes sessionAttributes) throws AiException {
		// The wire history is rebuilt from the whole transcript on every call. Tool rounds from
		// this turn exist only in history and entries.
		List<AiProxyMessage> history = MessageConverter.fromMessages(clientMessages, user);
		AiUsageContext usageCtx = new AiUsageContext(user, sessionId,
				UUID.randomUUID().toString(), _opType);
		List<Message> entries = new ArrayList<>();
		// The context is created once per turn and shared by every tool round in it.
		C ctx = createContext(user, clientMessages, entries, sessionId, sessionAttributes);
		// The lambdas capture the same entries list, so onFinalText and the fallback handlers see
		// every tool round appended during this turn.
		return AiToolLoop.run(_client, usageCtx, _spec, history,
				(resp, hist) -> handleToolTurn(resp, hist, entries, ctx),
				text -> onFinalText(text, entries),
				parseGiveUpHandler(entries),
				truncatedTextHandler(entries));
	}

	/**
	 * Returns a handler the tool loop calls when the final text still cannot be parsed after the retry
	 * budget is exhausted, or {@code null} to surface the failure as {@link AiErrorCode#GENERATION_FAILED}.
	 * {@code entries} is the transcript accumulated so far. Default {@code null}.
	 */
	protected AiToolLoop.FinalTextHandler<R> parseGiveUpHandler(List<Message> entries) {
		return null;
	}

	/**
	 * Returns a handler the tool loop calls for a plain-text turn truncated at max_tokens, or {@code null}
	 * to surface OUTPUT_TRUNCATED. Default {@code null}.
	 */
	protected AiToolLoop.FinalTextHandler<R> truncatedTextHandler(List<Message> entries) {
		return null;
	}

	/** Leaf hook: build the per-conversation tool context. Feature-specific. */
	protected abstract C createContext(User user, List<Message> clientMessages, List<Message> entries,
			String sessionId, SessionAttributes sessionAttributes);

	/**
	 * Default {@code onToolTurn}: appends the assistant turn and one tool result per tool_use to both
	 * the wire {@code history} and the local {@code entries}, invoking each tool against {@code ctx}.
	 * Always returns {@code null} so the loop continues.
	 */
	protected R handleToolTurn(AiProxyChatResponse resp, List<AiProxyMessage> history,
			List<Message> entries, C ctx) throws AiException {
		String respText = resp.getText();
		List<AiProxyContentBlock> respToolUses = resp.getToolUses();
		List<ToolCall> respCalls = new ArrayList<>();
		for (AiProxyContentBlock b : respToolUses) {
			respCalls.add(new ToolCall(b.id(), b.name(),
					MessageConverter.jsonOrEmpty(b.input())));
		}
		// The assistant turn must come before its tool results, because each tool_result refers to
		// a tool_use id in the preceding assistant message.
		history.add(AiProxyMessage.assistant(resp.content()));
		entries.add(Message.assistantWithToolCalls(respText, respCalls));
		for (AiProxyContentBlock b : respToolUses) {
			// Tools run one at a time in response order. Anything thrown here ends the turn, and
			// rounds already appended stay in history and entries.
			ToolResult r = _registry.invoke(b.name(), b.input(), ctx);
			history.add(AiProxyMessage.userToolResult(b.id(), r.entryContent()));
			entries.add(Message.tool(b.id(), b.name(), r.entryContent()));
		}
		// An override that returns a non-null value ends the loop and makes that value the turn's
		// result.
		return null;
	}

	/** Leaf hook: post-process the model's final text into the feature response type. Feature-specific. */
	protected abstract R onFinalText(String text, List<Message> entries) throws AiException;

	protected final ToolRegistry<C> registry() {
		return _registry;
	}
}
