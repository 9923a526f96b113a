// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public final class JsonUtil {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private JsonUtil() {}

	public static <T> T fromJson(String json, Class<T> c) {
		return GSON.fromJson(json, c);
	}

	public static <T> T fromJson(JsonElement json, Class<T> c) {
		return GSON.fromJson(json, c);
	}

	public static String toJsonString(Object o) {
		return GSON.toJson(o);
	}

	public static JsonElement toJsonTree(Object o) {
		return GSON.toJsonTree(o);
	}
}
