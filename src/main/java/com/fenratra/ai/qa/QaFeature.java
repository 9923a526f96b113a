package com.fenratra.ai.qa;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AiFeature;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.qa.faq.FaqIndex;
import com.fenratra.ai.qa.faq.HttpFaqIndexSource;
import com.fenratra.ai.qa.reference.ReferenceDocReader;
import com.fenratra.ai.session.SessionStore;
import com.infoteria.fenratra.util.StringUtil;

/**
 * {@link AiFeature} implementation providing the QA COMPONENT capability.
 */
public final class QaFeature implements AiFeature<QaOrchestrator>
{
	public static final QaFeature INSTANCE = new QaFeature();

	/** Hosted FAQ JSON index; overridable via {@code ai.qa.faq.index.url}. */
	public static final String DEFAULT_FAQ_INDEX_URL = "https://docs.vendor.example/faq/search-index.json";

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(QaFeature.class);

	private QaFeature()
	{
	}

	/**
	 * Build a configured {@link QaOrchestrator} from the given runtime.
	 *
	 * @param runtime shared runtime wiring
	 * @return QA COMPONENT orchestrator
	 */
	@Override
	public QaOrchestrator build(AiRuntime runtime)
	{
		AiConfigProperties config = runtime.config();
		String qaModel = config.getRequired("ai.qa.model");
		int qaMaxTokens = config.getRequiredInt("ai.qa.max.tokens");
		// Temperature is optional; null is passed through to the service unchanged.
		Double qaTemperature = config.getDouble("ai.qa.temperature", null);

		// One reader backs both the reference tools and the resolution of cited paths.
		ReferenceDocReader referenceDocReader = new ReferenceDocReader();
		QaService qaService =
				new QaService(runtime.client(), referenceDocReader, buildFaqIndex(config), runtime.maxToolIterations(), qaMaxTokens, qaTemperature, qaModel);
		// Each orchestrator built here gets its own session store.
		SessionStore qaSessionStore = new SessionStore();
		return new QaOrchestrator(qaService, qaSessionStore);
	}

	/**
	 * Build the hosted FAQ JSON index, or {@code null} when FAQ reference is disabled
	 * (blank URL) or the index cannot be created. FAQ reference is optional, so such
	 * problems degrade gracefully: the {@code search_faq} tool is simply not registered.
	 *
	 * @param config AI feature configuration
	 * @return the FAQ index component, or {@code null} when not configured or unavailable
	 */
	private static FaqIndex buildFaqIndex(AiConfigProperties config)
	{
		// An empty URL turns FAQ reference off, so the search_faq tool is never registered.
		String url = config.get("ai.qa.faq.index.url", DEFAULT_FAQ_INDEX_URL);
		if (StringUtil.isEmpty(url))
		{
			return null;
		}
		try
		{
			// Only AiException is caught here; any other exception from creating the index
			// propagates and fails the whole build.
			return new FaqIndex(new HttpFaqIndexSource(url), url);
		}
		catch (AiException e)
		{
			LOGGER.warnSystem("FAQ reference is disabled: " + e.getMessage());
			return null;
		}
	}
}
