/*
 * Fixed table of system field names and their Warp value types, where null or unlisted names count
 * as non-system. typeOf returns the type's string form for use as a text attribute.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.value.Value;

import java.util.Map;

/**
 * System fields (<code>_</code> and <code>$</code> prefixed) with their fixed Warp types. They are accepted without a
 * Platio metadata lookup.
 */
final class PlatioSystemFields {
	static final String RECORD_ID = "_RecordId";

	/**
	 * Lookups are exact and case-sensitive, so "_recordid" is not a system field.
	 */
	private static final Map<String, Value.Type> TYPES = Map.ofEntries(
			Map.entry(RECORD_ID, Value.TYPE_STRING),
			Map.entry("_CreatedAt", Value.TYPE_DATETIME),
			Map.entry("_UpdatedAt", Value.TYPE_DATETIME),
			Map.entry("_CreatedByID", Value.TYPE_STRING),
			Map.entry("_CreatedByName", Value.TYPE_STRING),
			Map.entry("_UpdatedByID", Value.TYPE_STRING),
			Map.entry("_UpdatedByName", Value.TYPE_STRING),
			Map.entry("_Hash", Value.TYPE_STRING),
			Map.entry("_Timestamp", Value.TYPE_DATETIME),
			Map.entry("_Creator", Value.TYPE_STRING),
			Map.entry("$from", Value.TYPE_STRING),
			Map.entry("$to", Value.TYPE_STRING),
			Map.entry("$fromTimestamp", Value.TYPE_STRING),
			Map.entry("$toTimestamp", Value.TYPE_STRING),
			Map.entry("$timezone", Value.TYPE_STRING)
			);

	private PlatioSystemFields() {
		super();
	}

	static boolean isSystemField(final String name) {
		return (null != name) && TYPES.containsKey(name);
	}

	static String typeOf(final String name) {
		var type = (null != name) ? TYPES.get(name) : null;

		return (null != type) ? type.toString() : null;
	}

	/** <code>_RecordId</code> and the <code>$</code> pseudo-fields are match-only keys. */
	static boolean isMatchOnlyKey(final String name) {
		// Any "$" prefix qualifies here even if the name is absent from TYPES, so "$other" is
		// match-only while isSystemField("$other") is false.
		return (null != name) && (name.startsWith("$") || RECORD_ID.equals(name));
	}
}
