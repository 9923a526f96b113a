package com.fenratra.ai.feature;

/**
 * Factory for an AI feature's orchestrator.
 *
 * <p>A feature's orchestrator is built from the wired {@link AiRuntime} infrastructure.
 * {@link AiFeatureRegistry} holds the one wired {@link AiRuntime} and uses each feature's factory.
 */
public interface AiFeature<T extends AbstractAiOrchestrator<?, ?>> {

	/**
	 * Builds the feature's orchestrator graph from the wired {@code runtime}.
	 *
	 * @param runtime the shared infrastructure (config, proxy client, iteration limit) from {@link AiFeatureRegistry}.
	 * @return the feature's orchestrator.
	 */
	T build(AiRuntime runtime);
}
