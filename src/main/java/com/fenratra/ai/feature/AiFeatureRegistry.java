package com.fenratra.ai.feature;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.proxy.AiProxyMessagesClient;
import com.fenratra.ai.subscription.AiLeaseRenewer;
import com.fenratra.ai.subscription.AiSubscriptionStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of AI feature orchestrators.
 *
 * <p>It performs the one-time wiring of shared infrastructure — the {@link AiProxyMessagesClient} and
 * {@link AiConfigProperties} — into a single {@link AiRuntime}, then hands out per-feature orchestrators on
 * {@link #get(AiFeature)}. Each orchestrator is built and cached lazily on first use, keyed by the
 * feature, with no knowledge of any concrete feature type.
 *
 * <p>Thread-safe singleton via the lazy holder idiom; {@link #get(AiFeature)} builds each orchestrator at
 * most once per feature.
 */
public final class AiFeatureRegistry {

	private final AiRuntime _runtime;
	/**
	 * Keys use the feature's equals/hashCode, so two unequal instances of one feature each get
	 * their own orchestrator. The plain HashMap relies on get being synchronized.
	 */
	private final Map<AiFeature<?>, Object> _cache = new HashMap<>();

	private AiFeatureRegistry(AiRuntime runtime) {
		this._runtime = runtime;
	}

	public static AiFeatureRegistry getInstance() {
		return Holder.INSTANCE;
	}

	private static final class Holder {
		/**
		 * If createInstance throws, class initialization fails. The first call gets
		 * ExceptionInInitializerError and later calls get NoClassDefFoundError, with no retry.
		 */
		static final AiFeatureRegistry INSTANCE = createInstance();
	}

	/**
	 * Returns the feature's orchestrator, building and caching it on first use.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AbstractAiOrchestrator<?, ?>> T get(AiFeature<T> feature) {
		Object orchestrator = _cache.get(feature);
		if (orchestrator == null) {
			// build runs while the lock is held, so concurrent first calls for other features
			// wait. A null result is not cached and is rebuilt on the next call.
			orchestrator = feature.build(_runtime);
			_cache.put(feature, orchestrator);
		}
		return (T) orchestrator;
	}

	private static AiFeatureRegistry createInstance() {
		AiConfigProperties config;
		try {
			config = new AiConfigProperties();
		} catch (Exception e) {
			throw new RuntimeException("Failed to load aiconfig.properties", e);
		}
		// Only an absent key gets the default. An empty value is passed to the client as is.
		String apiEndpoint = config.get(AiConfigProperties.API_ENDPOINT, "http://localhost:8080");
		AiProxyMessagesClient client = new AiProxyMessagesClient(
				apiEndpoint, AiSubscriptionStore::getProxyKey, AiLeaseRenewer::renewLease);
		// A missing or non-numeric value falls back to 10 rounds per turn.
		int maxToolIterations = config.getInt(AiConfigProperties.MAX_TOOL_ITERATIONS, 10);
		return new AiFeatureRegistry(new AiRuntime(config, client, maxToolIterations));
	}
}
