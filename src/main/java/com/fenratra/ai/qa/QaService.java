package com.fenratra.ai.qa;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AbstractAiConversationService;
import com.fenratra.ai.feature.AiToolLoop;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.prompt.PromptTemplateLoader;
import com.fenratra.ai.proxy.AiProxyClient;
import com.fenratra.ai.qa.dto.QaReference;
import com.fenratra.ai.qa.faq.FaqIndex;
import com.fenratra.ai.qa.faq.SearchFaqTool;
import com.fenratra.ai.qa.reference.ListReferenceDocsTool;
import com.fenratra.ai.qa.reference.ReadReferenceDocTool;
import com.fenratra.ai.qa.reference.ReferenceDocReader;
import com.fenratra.ai.session.Message;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * QA COMPONENT service: explains flows and answers questions grounded in
 * reference documentation and the FAQ, via a tool-calling loop.
 *
 * <p>One instance is shared per feature; per-conversation state (messages) is
 * owned by callers (orchestrator).</p>
 */
public class QaService extends AbstractAiConversationService<QaContext, QaService.QaTurnResult>
{
	private static final String SYSTEM_PROMPT_PATH = "prompts/system-prompt-component-qa.md";
	private static final AiServiceLogger LOGGER = AiServiceLogger.create(QaService.class);

	/** Opening tag of the fenced citations block; everything after is the JSON array payload. */
	private static final String REF_TAG_OPEN = "<qa_cited_references>";

	/**
	 * Prefix on cited paths that identify a FAQ topic rather than a bundled reference document.
	 * The remainder is resolved via the {@link FaqIndex}.
	 */
	private static final String FAQ_PATH_PREFIX = "faq/";

	private final ReferenceDocReader _referenceDocReader;
	private final FaqIndex _faqIndex;

	/**
	 * @param client              proxy client
	 * @param referenceDocReader  shared reference manifest + reader (also used by the QA tool set)
	 * @param faqIndex            shared FAQ JSON index backing reference search, or {@code null} when
	 *                            FAQ reference is disabled — then the {@code search_faq} tool is not
	 *                            registered
	 * @param maxToolIterations   max tool-loop iterations
	 * @param maxTokens           max completion tokens per model call
	 * @param temperature         sampling temperature (nullable)
	 * @param modelName           model identifier
	 */
	public QaService(AiProxyClient client, ReferenceDocReader referenceDocReader, FaqIndex faqIndex,
			int maxToolIterations, int maxTokens, Double temperature, String modelName)
	{
		// The registry is built by a static method, before the fields below are assigned.
		super(client, buildRegistry(referenceDocReader, faqIndex),
				PromptTemplateLoader.loadPrompt(SYSTEM_PROMPT_PATH),
				maxToolIterations, maxTokens, temperature, modelName, "qa");
		_referenceDocReader = referenceDocReader;
		_faqIndex = faqIndex;
	}

	/**
	 * Build the QA tool set: the always-on reference-discovery tools plus the FAQ reference tool
	 * when the index is available. {@code faqIndex} is {@code null} when FAQ reference
	 * is disabled/unavailable, in which case {@code search_faq} is simply absent from the catalog.
	 *
	 * @param referenceDocReader always-on reference manifest + reader
	 * @param faqIndex           FAQ index backing {@code search_faq}, or {@code null} to omit it
	 * @return populated tool registry for this feature
	 */
	private static ToolRegistry<QaContext> buildRegistry(ReferenceDocReader referenceDocReader,
			FaqIndex faqIndex)
	{
		ToolRegistry<QaContext> registry = new ToolRegistry<>();
		registry.register(new ListReferenceDocsTool(referenceDocReader))
				.register(new ReadReferenceDocTool(referenceDocReader));
		if (faqIndex != null)
		{
			registry.register(new SearchFaqTool(faqIndex));
		}
		return registry;
	}

	@Override
	protected QaContext createContext(User user, List<Message> clientMessages, List<Message> entries,
			String sessionId, SessionAttributes sessionAttributes)
	{
		// Only the user is carried into the tool context; the other arguments are not used.
		return new QaContext(user);
	}

	/** Split references off the final text, keeping the prose bubble clean. */
	@Override
	protected QaTurnResult onFinalText(String text, List<Message> entries)
	{
		MessageWithRefs mr = extractMessageAndRefs(text);
		// History stores the message without the citations block, so later turns never see raw
		// citation JSON.
		entries.add(new Message("assistant", mr.message()));
		return new QaTurnResult(mr.message(), mr.references(), entries, false);
	}

	/** Salvage prose + references from the partial text when the loop is truncated. */
	@Override
	protected AiToolLoop.FinalTextHandler<QaTurnResult> truncatedTextHandler(List<Message> entries)
	{
		// Same split as onFinalText, but the result is marked as truncated.
		return text ->
		{
			MessageWithRefs mr = extractMessageAndRefs(text);
			entries.add(new Message("assistant", mr.message()));
			return new QaTurnResult(mr.message(), mr.references(), entries, true);
		};
	}

	/**
	 * Split the trailing <code>&lt;qa_cited_references&gt;</code> JSON array off the model text
	 * and resolve the cited paths; unresolvable paths are dropped. The text before the tag
	 * becomes the message.
	 *
	 * @param text raw model text (expected to contain a trailing <code>&lt;qa_cited_references&gt;</code> block)
	 * @return message text plus references
	 */
	private MessageWithRefs extractMessageAndRefs(String text)
	{
		if (text == null)
		{
			// Null text yields an empty message with no references.
			return new MessageWithRefs("", List.of());
		}
		// lastIndexOf means only the final block counts; an earlier mention of the tag in the
		// prose stays part of the message.
		int idx = text.lastIndexOf(REF_TAG_OPEN);
		if (idx < 0)
		{
			// Without the tag, the whole text is the message and there are no references.
			return new MessageWithRefs(text, List.of());
		}
		// Whitespace between the prose and the tag is dropped.
		String body = text.substring(0, idx).stripTrailing();
		List<QaReference> refs = parseReferences(text.substring(idx + REF_TAG_OPEN.length()));
		return new MessageWithRefs(body, refs);
	}

	/** Parse the JSON array of cited paths and resolve each distinct one, in order. */
	private List<QaReference> parseReferences(String tail)
	{
		// The span runs from the first '[' to the last ']', so surrounding text is ignored. For
		// example, the tail "x [\"a\"] y" parses as the array ["a"].
		int lb = tail.indexOf('[');
		int rb = tail.lastIndexOf(']');
		if (lb < 0 || rb <= lb)
		{
			return List.of();
		}
		String[] paths;
		try
		{
			paths = JsonUtil.fromJson(tail.substring(lb, rb + 1), String[].class);
		}
		catch (JsonSyntaxException e)
		{
			// Malformed JSON yields no references rather than failing the turn.
			return List.of();
		}
		if (paths == null)
		{
			return List.of();
		}
		// Insertion order keeps the cited order; putIfAbsent keeps the first of any duplicates.
		LinkedHashMap<String, QaReference> out = new LinkedHashMap<>();
		for (String p : paths)
		{
			if (p == null || p.isBlank())
			{
				continue;
			}
			try
			{
				QaReference ref = resolveReference(p);
				// Keyed on the resolved path rather than the cited string, so two spellings that
				// resolve to the same path collapse into one chip.
				out.putIfAbsent(ref.path(), ref);
			}
			catch (Exception e)
			{
				LOGGER.warnSystem("Dropped cited reference '" + p + "': " + e.getMessage());
			}
		}
		return List.copyOf(out.values());
	}

	/**
	 * Resolve a cited path: {@code faq/<base>} via the FAQ index (when available, else
	 * {@link AiException}); any other path via the reference doc reader. Unresolvable paths
	 * throw and are dropped by {@link #parseReferences}.
	 *
	 * @param path the cited path exactly as the LLM wrote it
	 * @return resolved reference
	 * @throws Exception when the path (or FAQ index) cannot be resolved
	 */
	private QaReference resolveReference(String path) throws Exception
	{
		// For example, "faq/setup" is looked up in the index as "setup".
		if (path.startsWith(FAQ_PATH_PREFIX))
		{
			if (_faqIndex == null)
			{
				throw new AiException("FAQ reference is disabled");
			}
			return _faqIndex.resolveReference(path.substring(FAQ_PATH_PREFIX.length()));
		}
		return _referenceDocReader.resolveReference(path);
	}

	private record MessageWithRefs(String message, List<QaReference> references) {}

	/**
	 * @param message        text for the UI
	 * @param references     reference anchors extracted from the model&rsquo;s fenced citations block (possibly empty)
	 * @param historyEntries entries to append to authoritative session history
	 * @param truncated      whether the loop ended before the model finished
	 */
	public record QaTurnResult(String message,
							   List<QaReference> references,
							   List<Message> historyEntries,
							   boolean truncated)
	{
	}
}
