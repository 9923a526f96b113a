package com.fenratra.ai.feature;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.proxy.AiProxyClient;

/**
 * The shared infrastructure every AI feature is built from: config, the proxy client, and the
 * tool-loop iteration limit. {@link AiFeatureRegistry} holds the process-wide instance and hands it to
 * every {@link AiFeature}.
 */
public record AiRuntime(
		AiConfigProperties config,
		AiProxyClient client,
		int maxToolIterations) {
}
