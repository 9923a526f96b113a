/*
 * Keeps Platio collection lists per connection and field lists per connection and collection,
 * filled from JSON tool results, then turns a collection reference into its id, name and fields.
 * addCollections and addFields both go through parse. Input that is not a JSON array, or that
 * fails to parse, stores nothing. A later add for the same key replaces the earlier list. resolve
 * caches each computeResolve result per connection and collection, including null, so data added
 * after the first resolve of a pair is not seen for that pair.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.metadata.PlatioFieldMapper;
import com.fenratra.ai.log.AiServiceLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Platio collection and field metadata gathered during hearing. It is fed with the collection and field tool results
 * per connection and then answers {@link #resolve(String, String)} / {@link #findField(ResolvedCollection, String)}
 * while the components are enriched.
 */
public final class PlatioMetadataIndex {
	private static final AiServiceLogger LOGGER = AiServiceLogger.create(PlatioMetadataIndex.class);

	/**
	 * Resolved collection metadata handed to the mapper / enricher: the Platio id used as the component Collection
	 * property value, the display name, and the field list.
	 */
	public record ResolvedCollection(String id, String name, List<PlatioFieldMapper.FieldEntry> fields) {
	}

	/**
	 * The collection part is the string given to addFields, which may be either a collection id or
	 * a name, so computeResolve tries several keys.
	 */
	private record FieldsKey(String connectionName, String collection) {
	}

	private record ResolveKey(String connectionName, String collection) {
	}

	private final Map<String, List<PlatioFieldMapper.CollectionEntry>> _collectionsByConn = new LinkedHashMap<>();
	private final Map<FieldsKey, List<PlatioFieldMapper.FieldEntry>> _fieldsByKey = new LinkedHashMap<>();
	/**
	 * Also stores null results, which is why resolve checks containsKey rather than testing get
	 * for null.
	 */
	private final Map<ResolveKey, ResolvedCollection> _resolveCache = new LinkedHashMap<>();

	public PlatioMetadataIndex() {
		super();
	}

	public void addCollections(final String connectionName, final JsonElement result) {
		var entries = parse(connectionName, result, PlatioFieldMapper.CollectionEntry[].class);
		if (null != entries) {
			_collectionsByConn.put(connectionName, Arrays.asList(entries));
		}
	}

	public void addFields(final String connectionName, final String collection, final JsonElement result) {
		if (null == collection) {
			return;
		}
		var entries = parse(connectionName, result, PlatioFieldMapper.FieldEntry[].class);
		if (null != entries) {
			_fieldsByKey.put(new FieldsKey(connectionName, collection), Arrays.asList(entries));
		}
	}

	private static <T> T parse(final String connectionName, final JsonElement result, final Class<T> clazz) {
		// A non-array result, such as an error object, returns null and leaves any list already
		// stored under that key in place.
		if (null == connectionName || null == result || !result.isJsonArray()) {
			return null;
		}
		try {
			return JsonUtil.fromJson(result, clazz);
		} catch (JsonSyntaxException e) {
			LOGGER.warnSystem("Failed to parse Platio metadata tool result", e,
					"connection", connectionName, "expected", clazz.getSimpleName());

			return null;
		}
	}

	public ResolvedCollection resolve(final String connectionName, final String collection) {
		if (null == connectionName || null == collection) {
			return null;
		}
		var key = new ResolveKey(connectionName, collection);
		if (_resolveCache.containsKey(key)) {
			return _resolveCache.get(key);
		}
		var resolved = computeResolve(connectionName, collection);
		_resolveCache.put(key, resolved);

		return resolved;
	}

	/**
	 * Example: collections [{id "c1", name "Orders"}] with fields stored under "Orders";
	 * resolve("conn", "Orders") finds no id match, matches by name, finds no fields under "Orders"
	 * directly but finds them under entry.name(), and returns ("c1", "Orders", fields).
	 */
	private ResolvedCollection computeResolve(final String connectionName, final String collection) {
		var cols = _collectionsByConn.getOrDefault(connectionName, List.of());
		// id match first, name as a fallback.
		PlatioFieldMapper.CollectionEntry entry = null;
		for (var c : cols) {
			if (null != c && collection.equals(c.id())) {
				entry = c;

				break;
			}
		}
		if (null == entry) {
			for (var c : cols) {
				if (null != c && collection.equals(c.name())) {
					entry = c;

					break;
				}
			}
		}
		var fields = _fieldsByKey.get(new FieldsKey(connectionName, collection));
		if (null == fields && null != entry) {
			fields = _fieldsByKey.get(new FieldsKey(connectionName, entry.id()));
		}
		if (null == fields && null != entry) {
			fields = _fieldsByKey.get(new FieldsKey(connectionName, entry.name()));
		}
		// Without a field list the collection stays unresolved even when a collection entry
		// matched.
		if (null == fields) {
			return null;
		}
		// When no collection entry matched but fields were stored under the given string, that
		// string serves as both id and name.
		var id = (null != entry) ? entry.id() : collection;
		var name = (null != entry) ? entry.name() : collection;

		return new ResolvedCollection(id, name, fields);
	}

	/**
	 * Exact, case-sensitive name match; with duplicate names the first in list order wins, and a
	 * null field list would throw here.
	 */
	public PlatioFieldMapper.FieldEntry findField(final ResolvedCollection collection, final String name) {
		if (null == collection || null == name) {
			return null;
		}
		for (var f : collection.fields()) {
			if (null != f && name.equals(f.name())) {
				return f;
			}
		}

		return null;
	}
}
