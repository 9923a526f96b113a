/*
 * Holds per-session attributes in a concurrent map keyed by name, casting each value back through
 * its typed key on read.
 */
package com.fenratra.ai.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Session 첨부 attribute 저장소 */
public class SessionAttributes {
	private final Map<String, Object> _values = new ConcurrentHashMap<String, Object>();

	public <T> T get(SessionAttributeKey<T> key) {
		return key.type().cast(_values.get(key.name()));
	}

	public <T> void set(SessionAttributeKey<T> key, T value) {
		_values.put(key.name(), value);
	}

	public <T> T computeIfAbsent(SessionAttributeKey<T> key, Supplier<? extends T> supplier) {
		// The supplier runs only for an absent name; a null result stores nothing and returns
		// null.
		return key.type().cast(_values.computeIfAbsent(key.name(), k -> supplier.get()));
	}
}
