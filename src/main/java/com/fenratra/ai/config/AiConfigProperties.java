package com.fenratra.ai.config;

import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.infoteria.fenratra.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Key-value access to the AI-module configuration file (aiconfig.properties).
 *
 * The module props file is loaded via the registered resource key
 * FLOW_AI_CONF_PROPERTIES.
 */
public class AiConfigProperties {

	/** AI API endpoint URL. */
	public static final String API_ENDPOINT = "ai.api.endpoint";

	/** Maximum number of tool-call iterations per conversation turn. */
	public static final String MAX_TOOL_ITERATIONS = "ai.max.tool.iterations";

	/** Hearing (interviewing) model + token budget + temperature. */
	public static final String HEARING_MODEL = "ai.hearing.model";
	public static final String HEARING_MAX_TOKENS = "ai.hearing.max.tokens";
	public static final String HEARING_TEMPERATURE = "ai.hearing.temperature";

	/** Generation model, token budget, maximum repair attempts, temperature. */
	public static final String GENERATION_MODEL = "ai.generation.model";
	public static final String GENERATION_MAX_TOKENS = "ai.generation.max.tokens";
	public static final String GENERATION_MAX_REPAIR_ATTEMPTS = "ai.generation.max.repair.attempts";
	public static final String GENERATION_TEMPERATURE = "ai.generation.temperature";

	/** QA model, token budget, FAQ index URL, temperature. */
	public static final String QA_TEMPERATURE = "ai.qa.temperature";
	public static final String QA_MODEL = "ai.qa.model";
	public static final String QA_MAX_TOKENS = "ai.qa.max.tokens";
	public static final String QA_FAQ_INDEX_URL = "ai.qa.faq.index.url";

	private static final String RESOURCE_NAME = "FLOW_AI_CONF_PROPERTIES";

	private final Properties _props;

	/** Loads aiconfig.properties from the resource registered under FLOW_AI_CONF_PROPERTIES. */
	public AiConfigProperties() throws IOException {
		// Properties.load fills _props in place; any IOException from opening or reading the
		// stream is passed to the caller, and the stream is closed either way.
		_props = new Properties();
		try (InputStream is = ResourceManager.getInstance()
				.getResourceStream(RESOURCE_NAME, null)) {
			_props.load(is);
		}
	}

	/** Wraps an already-populated Properties (bypasses file loading). */
	AiConfigProperties(Properties props) {
		// The given Properties object is held by reference, so later changes to it show through
		// this instance.
		this._props = props;
	}

	/** Returns the raw value for key, or null if absent. */
	public String get(String key) {
		// Properties.getProperty also falls back to the Properties' own defaults table when the
		// key is missing.
		return _props.getProperty(key);
	}

	/** Returns the key's integer value, or defaultValue if the key is missing or not a number. */
	public int getInt(String key, int defaultValue) {
		String value = get(key);
		// An empty value counts as missing, so "ai.max.tool.iterations=" yields defaultValue.
		if (StringUtil.isEmpty(value)) return defaultValue;
		try {
			// parseInt accepts no whitespace or decimals, so a value of "10 " (trailing space) or
			// "10.0" also yields defaultValue.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Returns the key's double value, or defaultValue if the key is missing or not a number. */
	public Double getDouble(String key, Double defaultValue) {
		String value = get(key);
		if (StringUtil.isEmpty(value)) return defaultValue;
		try {
			// Unlike getInt, Double.valueOf ignores surrounding whitespace and accepts forms like
			// "7e-1", "NaN" and "Infinity".
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Returns the key's value, or defaultValue if the key is absent. */
	public String get(String key, String defaultValue) {
		String value = get(key);
		// Unlike the numeric getters, an empty value is returned as "" rather than replaced by
		// defaultValue.
		return value != null ? value : defaultValue;
	}

	/**
	 * Returns the key's value, failing fast if it is absent or empty. Use for keys with no safe fallback.
	 */
	public String getRequired(String key) {
		String value = get(key);
		// An empty value is rejected the same way as a missing key.
		if (StringUtil.isEmpty(value)) {
			throw new IllegalStateException("aiconfig.properties: required key not set: " + key);
		}
		return value;
	}

	/** Returns the key's integer value, failing fast if it is absent or not a number. */
	public int getRequiredInt(String key) {
		String value = getRequired(key);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// The NumberFormatException is kept as the cause.
			throw new IllegalStateException("aiconfig.properties: key is not an integer: " + key + "=" + value, e);
		}
	}
}
