package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.metadata.PlatioFieldMapper;
import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Platio-specific part of the XFP build. For a Platio component it validates every named field / collection against
 * the metadata gathered during hearing and enriches the component with the resolved collection id, the
 * FieldInformation category and typed record streams. Any other component type is returned unchanged.
 */
final class PlatioXfpEnricher {
	static final String TYPE_GET = "PlatioGet";
	static final String TYPE_PUT = "PlatioPut";
	static final String TYPE_DELETE = "PlatioDelete";

	private static final String PROP_DELETE_MODE = "DeleteMode";
	private static final String DELETE_MODE_KEY = "Key";

	/** Platio column types that cannot serve as a delete key. */
	private static final String PLATIO_TYPE_LOCATION = "Location";
	private static final String PLATIO_TYPE_OBJECT = "Object";

	private PlatioXfpEnricher() {
		super();
	}

	/**
	 * Enriches <code>c</code> when its type is a Platio component; returns it unchanged otherwise.
	 *
	 * @param index
	 *            the hearing-time metadata index, or <code>null</code>
	 * @param errors
	 *            accumulating hearing error list
	 * @return the enriched component, the original one when it could not be enriched (errors recorded), or
	 *         <code>c</code> for non-Platio types
	 */
	static FlowIr.ComponentIr enrich(final FlowIr.ComponentIr c, final PlatioMetadataIndex index, final List<String> errors) {
		// Delete is dispatched before the GET/PUT check because it has its own validation, and it
		// only acts in DeleteMode=Key.
		if (TYPE_DELETE.equals(c.type())) {
			return enrichDelete(c, index, errors);
		}
		var isGet = TYPE_GET.equals(c.type());
		var isPut = TYPE_PUT.equals(c.type());
		if (!isGet && !isPut) {
			return c;
		}
		// The list may already hold errors from other components. Only errors added after this
		// snapshot decide whether this component stays unchanged.
		var before = errors.size();
		// GET takes its fields from the output stream, PUT from the input stream.
		FlowIr.StreamIr fieldSource = isGet ? c.output() : c.input();
		if ((null == fieldSource) || (null == fieldSource.fields()) || fieldSource.fields().isEmpty()) {
			var part = isGet ? "output" : "input";
			errors.add("component '" + c.name() + "': " + part + " field definition is required for type '" + c.type() + "' (list the fields to use by name)");
			return c;
		}

		var connection = c.propertyValue("Connection");
		var collection = c.propertyValue("Collection");
		// Both missing properties are reported before returning, so one pass lists every problem.
		if (StringUtil.isEmpty(connection)) {
			errors.add("component '" + c.name() + "': Connection property is required");
		}
		if (StringUtil.isEmpty(collection)) {
			errors.add("component '" + c.name() + "': Collection property is required");
		}
		if (StringUtil.isEmpty(connection) || StringUtil.isEmpty(collection)) {
			return c;
		}
		// A null index is treated the same as an unresolvable collection.
		var resolved = (null != index) ? index.resolve(connection, collection) : null;
		if (null == resolved) {
			errors.add("component '" + c.name() + "': collection '" + collection + "' could not be resolved from Platio metadata (call getPlatioFields during hearing)");

			return c;
		}

		for (var f : fieldSource.fields()) {
			if ((null == f) || StringUtil.isEmpty(f.name())) {
				errors.add("component '" + c.name() + "': field entry with empty name");
				continue;
			}
			if (PlatioSystemFields.isSystemField(f.name())) {
				// Only PUT requires the key role on match-only keys. On GET, system fields are
				// accepted as they are.
				if (isPut && PlatioSystemFields.isMatchOnlyKey(f.name()) && !"key".equals(f.role())) {
					errors.add("component '" + c.name() + "': field '" + f.name() + "' is a match-only key and requires \"role\": \"key\"");
				}
				continue;
			}
			// index is non-null here, because resolved is non-null only when index is.
			if (null == index.findField(resolved, f.name())) {
				errors.add("component '" + c.name() + "': field '" + f.name() + "' not found in collection '" + resolved.name() + "' metadata");
			}
		}
		// Any field error leaves the component exactly as given, with no partial enrichment.
		if (errors.size() != before) {
			return c;
		}

		// select the named fields in declared order.
		var selection = selectionOf(fieldSource);
		var properties = enrichProperties(c, resolved);
		// Existing categories are copied and FieldInformation is appended after them, so the
		// component's list is not modified.
		var categories = new ArrayList<FlowIr.CategoryIr>((null != c.categories()) ? c.categories() : List.of());
		categories.add(buildFieldInformation(selection, index, resolved, isPut));
		// GET: typed selection as output, input kept. PUT: typed selection as input, _RecordId plus non-match-only
		// fields as output.
		var input = isPut ? recordStream(fieldsWithTypes(selection, index, resolved)) : c.input();
		var output = recordStream(
				isPut ? putOutputFields(selection, index, resolved) : fieldsWithTypes(selection, index, resolved));
		return new FlowIr.ComponentIr(c.name(), c.type(), properties, categories, input, output, c.mapper(), c.excel(), c.pdf());
	}

	private static FlowIr.ComponentIr enrichDelete(final FlowIr.ComponentIr c, final PlatioMetadataIndex index, final List<String> errors) {
		var mode = c.propertyValue(PROP_DELETE_MODE);
		// The match ignores case, so "key" also qualifies. Other modes, including a missing one,
		// are returned without any validation.
		if (!isKeyMode(mode)) {
			// only DeleteMode=Key is enriched.
			return c;
		}
		var before = errors.size();
		var src = c.input();
		if ((null == src) || (null == src.fields()) || src.fields().isEmpty()) {
			errors.add("component '" + c.name() + "': input field definition (key fields) is required for DeleteMode=" + DELETE_MODE_KEY);
			return c;
		}
		var connection = c.propertyValue("Connection");
		var collection = c.propertyValue("Collection");
		if (StringUtil.isEmpty(connection)) {
			errors.add("component '" + c.name() + "': Connection property is required");
		}
		if (StringUtil.isEmpty(collection)) {
			errors.add("component '" + c.name() + "': Collection property is required");
		}
		if (StringUtil.isEmpty(connection) || StringUtil.isEmpty(collection)) {
			return c;
		}
		var resolved = (null != index) ? index.resolve(connection, collection) : null;
		if (null == resolved) {
			errors.add("component '" + c.name() + "': collection '" + collection + "' could not be resolved from Platio metadata (call getPlatioFields during hearing)");

			return c;
		}

		// system fields are accepted as keys as they are; other fields must exist in the metadata and be usable as keys.
		var keys = new ArrayList<FlowIr.FieldIr>();
		for (var f : src.fields()) {
			if ((null == f) || StringUtil.isEmpty(f.name())) {
				errors.add("component '" + c.name() + "': field entry with empty name");
				continue;
			}
			if (PlatioSystemFields.isSystemField(f.name())) {
				// System fields skip the isUsableAsKey check.
				keys.add(f);
				continue;
			}
			var meta = index.findField(resolved, f.name());
			if (null == meta) {
				errors.add("component '" + c.name() + "': field '" + f.name() + "' not found in collection '" + resolved.name() + "' metadata");
			} else if (!isUsableAsKey(meta)) {
				errors.add("component '" + c.name() + "': field '" + f.name() + "' cannot be used as a delete key (requires a searchable, non-child, non-Location/Object column)");
			} else {
				keys.add(f);
			}
		}
		if ((keys.isEmpty()) && (errors.size() == before)) {
			errors.add("component '" + c.name() + "': DeleteMode=" + DELETE_MODE_KEY + " requires at least one key field in input");
		}
		if (errors.size() != before) {
			return c;
		}

		var properties = enrichProperties(c, resolved);
		var categories = new ArrayList<FlowIr.CategoryIr>((null != c.categories()) ? c.categories() : List.of());
		// System keys get no FieldInformation row, but they still go into the typed input stream.
		categories.add(buildDeleteFieldInformation(keys, index, resolved));
		// the typed key fields become the input record stream; the output stream is kept.
		var input = recordStream(keyFieldsWithTypes(keys, index, resolved));
		return new FlowIr.ComponentIr(c.name(), c.type(), properties, categories, input, c.output(), c.mapper(), c.excel(), c.pdf());
	}

	/** The delete key fields in declared order with their Warp types. */
	private static List<FlowIr.FieldIr> keyFieldsWithTypes(final List<FlowIr.FieldIr> keys, final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved) {
		var ret = new ArrayList<FlowIr.FieldIr>();
		for (var sel : keys) {
			ret.add(field(sel.name(), fieldType(index, resolved, sel.name())));
		}
		return ret;
	}

	/**
	 * Delete key rows: every non-system key gets { Key true, Name, Type } plus the metadata attributes when known.
	 */
	private static FlowIr.CategoryIr buildDeleteFieldInformation(final List<FlowIr.FieldIr> keys, final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved) {
		var rows = new ArrayList<FlowIr.RowIr>();
		for (var sel : keys) {
			// Skipping here does not drop the key. keyFieldsWithTypes still includes it in the
			// input stream.
			if (PlatioSystemFields.isSystemField(sel.name())) {
				// a system key (e.g. "_RecordId") gets no row.
				continue;
			}
			var meta = index.findField(resolved, sel.name());
			var attrs = new ArrayList<FlowIr.AttrIr>();
			attrs.add(new FlowIr.AttrIr("Key", "true"));
			attrs.add(new FlowIr.AttrIr("Name", sel.name()));
			attrs.add(new FlowIr.AttrIr("Type", fieldType(index, resolved, sel.name())));
			if (null != meta) {
				// attribute order: PlatioType, Id, ParentId, DataName.
				addIfPresent(attrs, "PlatioType", meta.platioType());
				addIfPresent(attrs, "Id", meta.id());
				addIfPresent(attrs, "ParentId", meta.parentId());
				addIfPresent(attrs, "DataName", meta.dataName());
			}
			rows.add(new FlowIr.RowIr(attrs));
		}
		return new FlowIr.CategoryIr("FieldInformation", rows);
	}

	private static boolean isUsableAsKey(final PlatioFieldMapper.FieldEntry meta) {
		// A usable key must be top-level (no parentId), must not be Location or Object, and must
		// be searchable. All three must hold.
		return (StringUtil.isEmpty(meta.parentId())) //
				&& (!PLATIO_TYPE_LOCATION.equals(meta.platioType()) && !PLATIO_TYPE_OBJECT.equals(meta.platioType())) //
				&& (meta.searchable());
	}

	private static boolean isKeyMode(final String mode) {
		return DELETE_MODE_KEY.equalsIgnoreCase(mode);
	}

	/** Fields with a non-empty name, in declared order. */
	private static List<FlowIr.FieldIr> selectionOf(final FlowIr.StreamIr stream) {
		var ret = new ArrayList<FlowIr.FieldIr>();
		if ((null == stream) || (null == stream.fields())) {
			return ret;
		}
		for (var f : stream.fields()) {
			if ((null == f) || StringUtil.isEmpty(f.name())) {
				continue;
			}
			ret.add(f);
		}
		return ret;
	}

	/** UseConnection first ("true"), the component's other properties in order, Collection resolved to the id. */
	private static List<FlowIr.PropertyIr> enrichProperties(final FlowIr.ComponentIr c, final PlatioMetadataIndex.ResolvedCollection resolved) {
		var ret = new ArrayList<FlowIr.PropertyIr>();
		// UseConnection is always first and always "true". Any value the component declared is
		// dropped below.
		ret.add(new FlowIr.PropertyIr("UseConnection", "true", null));
		for (var p : c.properties()) {
			if ((null == p) || (null == p.name()) || "UseConnection".equals(p.name())) {
				continue;
			}
			if ("Collection".equals(p.name())) {
				// The user may have named the collection by display name. The property always ends
				// up as the resolved Platio id.
				ret.add(new FlowIr.PropertyIr("Collection", resolved.id(), null));
			} else {
				ret.add(p);
			}
		}
		return ret;
	}

	/**
	 * The FieldInformation category: one row per selected field with { Get, [Key,] Name, Type, ... }. On PUT, a
	 * <code>"role": "key"</code> field gets <code>Key: true</code>, and a match-only key gets <code>Get: false</code>.
	 * System fields carry their fixed Type and <code>DataName</code>; other fields carry their metadata attributes
	 * when known.
	 */
	private static FlowIr.CategoryIr buildFieldInformation(final List<FlowIr.FieldIr> selection, final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved, final boolean isPut) {
		var rows = new ArrayList<FlowIr.RowIr>();
		for (var sel : selection) {
			var attrs = new ArrayList<FlowIr.AttrIr>();
			// Key rows appear only on PUT, so GET ignores role.
			var key = isPut && ("key".equals(sel.role()));
			var matchOnly = key && PlatioSystemFields.isMatchOnlyKey(sel.name());
			// A match-only key on PUT, such as _RecordId or $from with role key, is matched on but
			// not read back.
			attrs.add(new FlowIr.AttrIr("Get", matchOnly ? "false" : "true"));
			if (key) {
				attrs.add(new FlowIr.AttrIr("Key", "true"));
			}
			attrs.add(new FlowIr.AttrIr("Name", sel.name()));
			if (PlatioSystemFields.isSystemField(sel.name())) {
				attrs.add(new FlowIr.AttrIr("Type", PlatioSystemFields.typeOf(sel.name())));
				// For system fields, DataName is the field name itself.
				attrs.add(new FlowIr.AttrIr("DataName", sel.name()));
			} else {
				var meta = index.findField(resolved, sel.name());
				attrs.add(new FlowIr.AttrIr("Type", fieldType(index, resolved, sel.name())));
				if (null != meta) {
					// attribute order: PlatioType, Id, ParentId, DataName.
					addIfPresent(attrs, "PlatioType", meta.platioType());
					addIfPresent(attrs, "Id", meta.id());
					addIfPresent(attrs, "ParentId", meta.parentId());
					addIfPresent(attrs, "DataName", meta.dataName());
				}
			}
			rows.add(new FlowIr.RowIr(attrs));
		}
		return new FlowIr.CategoryIr("FieldInformation", rows);
	}

	/** The selected fields in declared order with their Warp types. */
	private static List<FlowIr.FieldIr> fieldsWithTypes(final List<FlowIr.FieldIr> selection, final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved) {
		var ret = new ArrayList<FlowIr.FieldIr>();
		for (var sel : selection) {
			ret.add(field(sel.name(), fieldType(index, resolved, sel.name())));
		}
		return ret;
	}

	/**
	 * PUT output stream: <code>_RecordId</code> first, then the selected fields in declared order, skipping a declared
	 * <code>_RecordId</code> and the match-only keys.
	 */
	private static List<FlowIr.FieldIr> putOutputFields(final List<FlowIr.FieldIr> selection, final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved) {
		var ret = new ArrayList<FlowIr.FieldIr>();
		// _RecordId always leads the PUT output, so a declared _RecordId is skipped below to avoid
		// a duplicate. For example, [_RecordId(key), Title, $from(key)] becomes [_RecordId,
		// Title].
		ret.add(field(PlatioSystemFields.RECORD_ID, fieldType(index, resolved, PlatioSystemFields.RECORD_ID)));
		for (var sel : selection) {
			if (PlatioSystemFields.RECORD_ID.equals(sel.name())) {
				continue;
			}
			// isPut is not checked because only the PUT path calls this method.
			var matchOnly = ("key".equals(sel.role())) && PlatioSystemFields.isMatchOnlyKey(sel.name());
			if (!matchOnly) {
				ret.add(field(sel.name(), fieldType(index, resolved, sel.name())));
			}
		}
		return ret;
	}

	/** Warp type: fixed type for system fields, metadata type for user fields, otherwise the default field type. */
	private static String fieldType(final PlatioMetadataIndex index, final PlatioMetadataIndex.ResolvedCollection resolved, final String name) {
		var systemType = PlatioSystemFields.typeOf(name);
		if (null != systemType) {
			return systemType;
		}
		var meta = index.findField(resolved, name);
		// A metadata entry with an empty warpType falls back to the default, the same as an
		// unknown field.
		return ((null != meta) && (!StringUtil.isEmpty(meta.warpType()))) ? meta.warpType() : FlowXfpBuilder.DEFAULT_FIELD_TYPE;
	}

	private static FlowIr.StreamIr recordStream(final List<FlowIr.FieldIr> fields) {
		return new FlowIr.StreamIr("Record", fields, null);
	}

	private static FlowIr.FieldIr field(final String name, final String type) {
		return new FlowIr.FieldIr(name, type, null, null, null, null, null);
	}

	private static void addIfPresent(final List<FlowIr.AttrIr> attrs, final String name, final String value) {
		if (!StringUtil.isEmpty(value)) {
			attrs.add(new FlowIr.AttrIr(name, value));
		}
	}
}
