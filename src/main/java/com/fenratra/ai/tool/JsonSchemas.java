package com.fenratra.ai.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.infoteria.fenratra.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
	JSON-schema builders for LLM tool parameters.
*/
public final class JsonSchemas {

	private JsonSchemas() {}

	/** @return new object schema with empty "properties" and no required fields *//** @return パラメータのないツール用の空ツールスキーマ */
	public static JsonObject object() {
		// Every schema built here starts from this, so "properties" is always an object even when
		// no fields are added.
		final JsonObject o = new JsonObject();
		o.addProperty("type", "object");
		o.add("properties", new JsonObject());
		return o;
	}

	/** @return string property schema *//** @return 自由形式の文字列プロパティ */
	public static JsonObject string(final String description) {
		final JsonObject o = new JsonObject();
		o.addProperty("type", "string");
		// Only a description that StringUtil.isEmpty accepts as non-empty adds a "description"
		// key; otherwise the key is left out.
		if (!StringUtil.isEmpty(description)) {
			o.addProperty("description", description);
		}
		return o;
	}

	/** @return boolean property schema *//** @return boolean プロパティ */
	public static JsonObject bool(final String description) {
		final JsonObject o = new JsonObject();
		o.addProperty("type", "boolean");
		if (!StringUtil.isEmpty(description)) {
			o.addProperty("description", description);
		}
		return o;
	}

	/** @return integer property schema *//** @return integer プロパティ */
	public static JsonObject integer(final String description) {
		final JsonObject o = new JsonObject();
		o.addProperty("type", "integer");
		if (!StringUtil.isEmpty(description)) {
			o.addProperty("description", description);
		}
		return o;
	}

	/** @param items item schema *//** @return array property schema with the given item schema */
	public static JsonObject array(final JsonObject items, final String description) {
		final JsonObject o = new JsonObject();
		o.addProperty("type", "array");
		// A null item schema yields an array with no "items" key, so its elements are not
		// constrained.
		if (items != null) {
			o.add("items", items);
		}
		if (!StringUtil.isEmpty(description)) {
			o.addProperty("description", description);
		}
		return o;
	}

	/** @param obj object schema (from {@link #object()}) *//** @return the same object schema with the property added */
	public static JsonObject addProperty(final JsonObject obj, final String name, final JsonObject prop) {
		// Gson returns null for a missing member, so a schema built elsewhere gets a fresh
		// "properties" object here.
		JsonObject props = obj.getAsJsonObject("properties");
		if (props == null) {
			props = new JsonObject();
			obj.add("properties", props);
		}
		// Adding a name that already exists replaces the earlier property schema.
		props.add(name, prop);
		return obj;
	}

	/** @param obj object schema *//** @return the same object schema with "required" set */
	public static JsonObject required(final JsonObject obj, final String... names) {
		if (names == null || names.length == 0) {
			return obj;
		}
		final JsonArray req = new JsonArray();
		for (final String n : names) {
			req.add(n);
		}
		// This replaces any existing "required" array rather than merging with it.
		obj.add("required", req);
		return obj;
	}

	/**
		Set {@code "additionalProperties"} to the given value.
		@param obj object schema
		@return the same object schema
	*/
	public static JsonObject additionalProperties(final JsonObject obj, final boolean allow) {
		obj.addProperty("additionalProperties", allow);
		return obj;
	}

	/**
		Build a JSON schema for a POJO class by inspecting its fields and their {@code @Schema} annotations.
		Supported field types: {@code String}, {@code int}/{@code Integer},
		{@code boolean}/{@code Boolean}, {@code long}/{@code Long},
		{@code List<T>} where {@code T} is a supported field type or a POJO,
		and any other class, which is treated as a nested POJO. Raw {@code List} and other
		parameterized types throw {@link IllegalArgumentException}. The schema also sets
		{@code additionalProperties: false}.
		@param clazz parameter POJO class
		@return object schema with "properties" and "required" derived from annotations
	*/
	public static JsonObject fromClass(final Class<?> clazz) {
		return fromClass(clazz, new HashSet<>());
	}

	private static JsonObject fromClass(final Class<?> clazz, final Set<Class<?>> inProgress) {
		final JsonObject schema = object();
		// inProgress holds only the classes on the current recursion path. A class that refers
		// back to itself gets the bare object() schema, with no "required" and no
		// additionalProperties, so recursion ends.
		if (!inProgress.add(clazz)) {
			return schema; // cycle: emit empty open-ended object schema
		}
		try {
			final List<String> requiredNames = new ArrayList<>();
			// Only fields declared on this class itself are read, so inherited fields get no
			// property. The JDK does not promise any order for getDeclaredFields.
			for (final Field f : clazz.getDeclaredFields()) {
				final int mods = f.getModifiers();
				// Static and transient fields never appear in the schema.
				if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) {
					continue;
				}
				final Schema ann = f.getAnnotation(Schema.class);
				final String description = ann != null ? ann.description() : null;
				final JsonObject propSchema = schemaFor(f.getGenericType(), description, inProgress);
				addProperty(schema, f.getName(), propSchema);
				if (ann != null && ann.required()) {
					requiredNames.add(f.getName());
				}
			}
			// An empty list adds no "required" key.
			required(schema, requiredNames.toArray(new String[0]));
			additionalProperties(schema, false);
			return schema;
		} finally {
			// Removing the class in finally keeps the set path-scoped. A class used by two sibling
			// fields gets a full schema both times, and a thrown exception leaves no entry behind.
			inProgress.remove(clazz);
		}
	}

	private static JsonObject schemaFor(final Type type, final String description, final Set<Class<?>> inProgress) {
		if (type == String.class) {
			return string(description);
		}
		if (type == boolean.class || type == Boolean.class) {
			return bool(description);
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
			return integer(description);
		}
		if (type instanceof ParameterizedType pt) {
			final Type raw = pt.getRawType();
			if (raw == java.util.List.class) {
				// Only the first type argument is read. A wildcard such as List<?> reaches the
				// final throw, and List<List<String>> becomes an array of arrays.
				final Type itemType = pt.getActualTypeArguments()[0];
				// The field description goes on the array, never on its items.
				final JsonObject items = schemaFor(itemType, null, inProgress);
				return array(items, description);
			}
			throw new IllegalArgumentException("Unsupported parameterized type: " + type);
		}
		// Every other class, including primitives and types not listed above, is built as a nested
		// POJO from its declared fields.
		if (type instanceof Class<?> c) {
			// List raw type is not supported
			if (c == java.util.List.class) {
				throw new IllegalArgumentException("Raw List is not supported; use List<T>");
			}
			// Assume it's a nested POJO with @Schema-annotated fields
			final JsonObject nested = fromClass(c, inProgress);
			if (!StringUtil.isEmpty(description)) {
				nested.addProperty("description", description);
			}
			return nested;
		}
		throw new IllegalArgumentException("Unsupported schema type: " + type);
	}
}
