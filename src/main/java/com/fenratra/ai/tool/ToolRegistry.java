package com.fenratra.ai.tool;

import com.fenratra.ai.proxy.AiProxyTool;
import com.google.gson.JsonObject;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
	Registry of tool specs and their handlers, generic over the caller-supplied context type.
*/
public final class ToolRegistry<C> {

	private final List<AiProxyTool> _specs = new ArrayList<>();
	/**
	 * Insertion order is kept, and _specs and _handlers always gain the same name together.
	 */
	private final Map<String, ToolHandler<C>> _handlers = new LinkedHashMap<>();

	/**
		Register a tool. The parameter class's {@code @Schema}-annotated fields
		(or the fields of any POJO reachable from List<SubClass> / SubClass) drive the
		generated JSON schema. Incoming tool args are JSON-deserialized into an instance
		of the parameter class before the handler body runs.
	*/
	public <P> ToolRegistry<C> tool(final String name, final String description,
			final Class<P> paramsClass, final TypedToolHandler<P, C> handler) {
		// The duplicate check runs before any state changes, so a rejected name leaves the
		// registry untouched.
		if (_handlers.containsKey(name) || hasSpec(name)) {
			throw new IllegalStateException("Duplicate tool '" + name + "'");
		}
		// The schema is built before anything is stored, so an unsupported field type throws
		// IllegalArgumentException with nothing registered.
		final JsonObject schema = JsonSchemas.fromClass(paramsClass);
		_specs.add(new AiProxyTool(name, description, schema));
		_handlers.put(name, (args, ctx) -> {
			// Deserialization runs inside the handler, so its failures are caught by invoke and
			// come back as an error result.
			final P params = JsonUtil.fromJson(args, paramsClass);
			return handler.invoke(params, ctx);
		});
		return this;
	}

	/** Run a [ToolModule] against this registry. Modules add their tool groups via [registerInto]. */
	public ToolRegistry<C> register(final ToolModule<C> module) {
		module.registerInto(this);
		return this;
	}

	/** All registered tool specs. */
	public List<AiProxyTool> specs() {
		// This is a read-only view, not a copy, so tools registered later show up in it.
		return Collections.unmodifiableList(_specs);
	}

	/**
		Invoke a registered tool. Unknown names and handler exceptions are mapped to a
		standard error payload.
	*/
	public ToolResult invoke(final String name, final JsonObject args, final C context) {
		final ToolHandler<C> h = _handlers.get(name);
		if (h == null) {
			return errorResult("unknown tool '" + name + "'");
		}
		try {
			return h.invoke(args != null ? args : new JsonObject(), context);
		} catch (final Exception e) {
			final String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			return errorResult("tool '" + name + "' failed: " + msg);
		}
	}

	private TextToolResult errorResult(final String message) {
		final JsonObject err = new JsonObject();
		err.addProperty("error", message);
		// The LLM receives this as the JSON string {"error": message}.
		return new TextToolResult(JsonUtil.toJsonString(err));
	}

	private boolean hasSpec(final String name) {
		for (final AiProxyTool t : _specs) {
			if (name.equals(t.name())) {
				return true;
			}
		}
		return false;
	}
}
