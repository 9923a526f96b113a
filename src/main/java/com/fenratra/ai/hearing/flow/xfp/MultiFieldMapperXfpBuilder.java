package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and checks a MultiFieldMapper component ({@code MultiFieldMapper}).
 *
 * <p>MultiFieldMapper shares the mapper checks and mapping output of
 * {@link MapperXfpBuilder}. Its own rules:
 *
 * <ul>
 *   <li>exactly one incoming link;</li>
 *   <li>exactly one mapping target, which must be {@code {"multiField": true}};</li>
 *   <li>sources are a {@code multiField=true} marker, a flow variable, a constant or a
 *       function — not field / property / streamVariable;</li>
 *   <li>{@code output} is a Record stream listing the upstream columns in the same order;</li>
 *   <li>{@code multiFields}, when given, is non-empty and names input columns;</li>
 *   <li>no PassStream.</li>
 * </ul>
 *
 * <p>The builder appends a {@code FieldName} category with one row per selected input
 * column and derives the Record output stream from the input columns.
 */
final class MultiFieldMapperXfpBuilder {

    /** Component type owned by this builder. */
    static final String TYPE = "MultiFieldMapper";

    /** Category holding the selected field names. */
    private static final String CATEGORY_FIELD_NAME = "FieldName";

    /** Name attribute of a {@code FieldName} row. */
    private static final String ATTR_NAME = "Name";

    /**
     * Required output format; an empty declared format is also accepted.
     */
    private static final String FORMAT_RECORD = "Record";

    /** Prefix of an input table name ({@code SD/<upstream>}). */
    private static final String INPUT_TABLE_PREFIX = "SD/";

    /** Name of the single output table. */
    private static final String OUTPUT_TABLE = "SD/1";

    /** Array suffix of a list field type. */
    private static final String ARRAY_SUFFIX = "[]";

    private MultiFieldMapperXfpBuilder() {}

    /**
     * Null-safe, so callers may pass a missing component.
     */
    static boolean isDomain(FlowIr.ComponentIr c) {
        return c != null && TYPE.equals(c.type());
    }

    /** Table name of the component's single (upstream) input table: {@code SD/<name>}. */
    static String inputTable(String upstream) {
        // Example: upstream "Src" gives "SD/Src".
        return INPUT_TABLE_PREFIX + upstream;
    }

    /** Table name of the single output table ({@link #OUTPUT_TABLE}). */
    static String outputTable() {
        return OUTPUT_TABLE;
    }

    /**
     * Validate one MultiFieldMapper component against the rules above.
     * Accumulates errors; never throws.
     */
    static void check(FlowIr.ComponentIr c, List<FlowIr.LinkIr> links,
            List<FlowIr.ComponentIr> allComponents, List<String> errors) {
        // Sources are deduplicated, so two links from the same component count as one.
        List<String> upstreams = upstreamNames(c.name(), links);
        if (upstreams.size() != 1) {
            errors.add("mapper '" + c.name() + "': " + TYPE + " accepts exactly one incoming link (found "
                    + upstreams.size() + ")");
        }
        // With no unique upstream, the later lookups get null and fall back to the declared
        // output.
        String upstream = upstreams.size() == 1 ? upstreams.get(0) : null;
        if (Boolean.TRUE.equals(c.mapper().passStream())) {
            errors.add("mapper '" + c.name() + "': " + TYPE
                    + " has no PassStream property; remove passStream");
        }

        // All three run regardless of earlier errors.
        checkTargets(c, errors);
        checkSourceKinds(c, errors);
        checkFields(c, upstream, allComponents, errors);
    }

    /** The single mapping target must be {@code {"multiField": true}}. */
    private static void checkTargets(FlowIr.ComponentIr c, List<String> errors) {
        List<FlowIr.MappingIr> mappings = c.mapper().mappings();
        // A missing list gets no count error here; the generic check reports it unless passStream
        // is set, and check rejects passStream.
        if (mappings == null) return;
        int multiFieldTargets = 0;
        for (FlowIr.MappingIr m : mappings) {
            FlowIr.MapTargetIr t = m == null ? null : m.target();
            // A mapping without a target is skipped here; the generic check reports it.
            if (t == null) continue;
            if (Boolean.TRUE.equals(t.multiField())) {
                multiFieldTargets++;
                continue;
            }
            errors.add("mapper '" + c.name() + "': " + TYPE
                    + " mapping target must be {\"multiField\": true} (field / component+property"
                    + " / flowVariable are not available)");
        }
        // An empty list gives 0 and two multiField targets give 2; both are rejected.
        if (multiFieldTargets != 1) {
            errors.add("mapper '" + c.name() + "': " + TYPE
                    + " needs exactly one mapping with target {\"multiField\": true}"
                    + " (found " + multiFieldTargets + ")");
        }
    }

    /** Mapping/function sources must not be field, property or streamVariable references. */
    private static void checkSourceKinds(FlowIr.ComponentIr c, List<String> errors) {
        FlowIr.MapperIr mapper = c.mapper();
        if (mapper.mappings() != null) {
            for (FlowIr.MappingIr m : mapper.mappings()) {
                if (m != null) checkSourceKind(c.name(), "mapping source", m.source(), errors);
            }
        }
        if (mapper.functions() == null) return;
        for (FlowIr.MapFunctionIr f : mapper.functions()) {
            if (f == null || f.args() == null) continue;
            for (FlowIr.MapSourceIr arg : f.args()) {
                checkSourceKind(c.name(), "function '" + f.name() + "' arg", arg, errors);
            }
        }
    }

    private static void checkSourceKind(String mapperName, String where,
            FlowIr.MapSourceIr s, List<String> errors) {
        // A missing source is reported by the generic source check.
        if (s == null) return;
        // component alone is allowed, since it pairs with multiField.
        if (StringUtil.isEmpty(s.field()) && StringUtil.isEmpty(s.property())
                && StringUtil.isEmpty(s.streamVariable())) return;
        errors.add("mapper '" + mapperName + "': " + where
                + " must be {\"component\": \"<upstream>\", \"multiField\": true}"
                + " / flowVariable / constValue / function in " + TYPE);
    }

    /**
     * {@code output} is required and must be a Record stream listing every column of the
     * upstream stream in the same order; {@code multiFields} must name input columns.
     */
    private static void checkFields(FlowIr.ComponentIr c, String upstream,
            List<FlowIr.ComponentIr> allComponents, List<String> errors) {
        // An output with an empty field list counts as missing.
        List<FlowIr.FieldIr> declared = declaredFields(c.output());
        if (declared == null) {
            errors.add("mapper '" + c.name() + "': " + TYPE + " requires output with all the"
                    + " input columns (format Record, same names and order as the incoming stream)");
            return;
        }
        if (!StringUtil.isEmpty(c.output().format())
                && !FORMAT_RECORD.equals(c.output().format())) {
            errors.add("mapper '" + c.name() + "': " + TYPE + " output format must be " + FORMAT_RECORD);
        }
        // The order check uses only the upstream stream, while checkMultiFields may fall back to
        // the declared output.
        checkAgainstUpstream(c, declared, resolveUpstreamFields(upstream, allComponents),
                upstream, errors);
        checkMultiFields(c, resolveInputFields(c, upstream, allComponents), errors);
    }

    /** Every column of the upstream stream, in its relative order (output list {@code ==}). */
    private static void checkAgainstUpstream(FlowIr.ComponentIr c,
            List<FlowIr.FieldIr> declared, List<FlowIr.FieldIr> upstreamFields,
            String upstream, List<String> errors) {
        // Unknown upstream columns skip the check instead of reporting an error.
        if (upstreamFields == null) return; // upstream structure unknown -> cannot verify
        // fieldNames drops nameless entries and duplicates but keeps order. Example: upstream A,B
        // against output B,A is rejected.
        List<String> declaredNames = List.copyOf(fieldNames(declared));
        List<String> upstreamNames = List.copyOf(fieldNames(upstreamFields));
        if (!declaredNames.equals(upstreamNames)) {
            errors.add("mapper '" + c.name() + "': output must list the columns coming from '"
                    + upstream + "' in the same order (upstream: "
                    + String.join(", ", upstreamNames) + " / output: "
                    + String.join(", ", declaredNames) + ")");
        }
    }

    /** {@code multiFields} entries all name input columns (a subset is allowed). */
    private static void checkMultiFields(FlowIr.ComponentIr c,
            List<FlowIr.FieldIr> inputFields, List<String> errors) {
        List<String> multiFields = c.mapper().multiFields();
        // Null selects all input fields; only an explicitly empty list is an error.
        if (multiFields == null) return;
        if (multiFields.isEmpty()) {
            errors.add("mapper '" + c.name() + "': multiFields must not be empty"
                    + " (omit it to select all input fields)");
            return;
        }
        // inputFields is non-null here, because checkFields has already returned when the output
        // declares no fields.
        Set<String> names = fieldNames(inputFields);
        // Duplicate entries are not reported; they collapse when the rows are built.
        for (String name : multiFields) {
            if (StringUtil.isEmpty(name)) {
                errors.add("mapper '" + c.name() + "': multiFields contains an empty field name");
                continue;
            }
            if (!names.contains(name)) {
                errors.add("mapper '" + c.name() + "': multiFields entry '" + name
                        + "' is not a field of the input stream (fields: "
                        + String.join(", ", names) + ")");
            }
        }
    }

    /**
     * Append the {@code FieldName} category (one row per selected input column, input order)
     * into {@code el} and return the Record output stream derived from the input columns.
     * {@code multiFields} filters the rows only; every input column is in the output.
     * When the input columns cannot be resolved, the declared output is returned unchanged.
     */
    static FlowIr.StreamIr appendFieldNamesAndDeriveOutput(Document doc, Element el,
            FlowIr.ComponentIr c, List<FlowIr.LinkIr> links,
            List<FlowIr.ComponentIr> allComponents) {
        List<String> upstreams = upstreamNames(c.name(), links);
        String upstream = upstreams.size() == 1 ? upstreams.get(0) : null;
        List<FlowIr.FieldIr> inputFields = resolveInputFields(c, upstream, allComponents);
        // After a passing check the declared output exists, so this returns early only for other
        // callers.
        if (inputFields == null) return c.output(); // no stream context -> can't derive

        el.appendChild(FlowXfpBuilder.buildCategory(doc, new FlowIr.CategoryIr(
                CATEGORY_FIELD_NAME, fieldNameRows(c.mapper().multiFields(), inputFields))));

        // Output stream: the input fields 1:1, list types reduced to their element type.
        List<FlowIr.FieldIr> fields = new ArrayList<>();
        // Every input column is kept whatever multiFields selects; only the FieldName rows are
        // filtered.
        for (FlowIr.FieldIr f : inputFields) {
            fields.add(new FlowIr.FieldIr(f.name(), recordFieldType(f.type()),
                    null, null, null, null, null));
        }
        return new FlowIr.StreamIr(FORMAT_RECORD, fields, null);
    }

    /**
     * One row with the {@code Name} attribute per named input column, input order;
     * {@code multiFields}, when given, filters the rows.
     */
    private static List<FlowIr.RowIr> fieldNameRows(List<String> multiFields,
            List<FlowIr.FieldIr> inputFields) {
        // Rows follow input order, not multiFields order: multiFields [B, A] over input A,B,C
        // gives rows A, B.
        Set<String> selected = multiFields != null ? new LinkedHashSet<>(multiFields) : null;
        List<FlowIr.RowIr> rows = new ArrayList<>();
        for (FlowIr.FieldIr f : inputFields) {
            // Nameless columns get no row.
            if (f == null || StringUtil.isEmpty(f.name())) continue;
            if (selected != null && !selected.contains(f.name())) continue;
            rows.add(new FlowIr.RowIr(List.of(new FlowIr.AttrIr(ATTR_NAME, f.name()))));
        }
        return rows;
    }

    /** Input columns: the resolved upstream stream, else {@code output}. */
    private static List<FlowIr.FieldIr> resolveInputFields(FlowIr.ComponentIr c, String upstream,
            List<FlowIr.ComponentIr> allComponents) {
        // The upstream stream takes precedence over this component's own declared output.
        List<FlowIr.FieldIr> ret = resolveUpstreamFields(upstream, allComponents);
        return ret != null ? ret : declaredFields(c.output());
    }

    /**
     * Columns of the {@code upstream} component: its declared output fields, else — for a
     * Mapper2 without passStream — the fields derived from its mappings. {@code null} when
     * neither is available.
     */
    private static List<FlowIr.FieldIr> resolveUpstreamFields(String upstream,
            List<FlowIr.ComponentIr> allComponents) {
        // A null upstream name finds nothing and yields null.
        FlowIr.ComponentIr up = find(allComponents, upstream);
        if (up == null) return null;
        List<FlowIr.FieldIr> declared = declaredFields(up.output());
        if (declared != null) return declared;

        // A declared output always wins; otherwise a Mapper2 upstream derives its output
        // from its mappings.
        if (MapperXfpBuilder.TYPE_MAPPER.equals(up.type()) && up.mapper() != null
                && !Boolean.TRUE.equals(up.mapper().passStream())) {
            List<FlowIr.FieldIr> derived = MapperXfpBuilder.deriveOutputFields(up.mapper(), allComponents);
            if (!derived.isEmpty()) return derived;
        }
        return null;
    }

    private static List<FlowIr.FieldIr> declaredFields(FlowIr.StreamIr stream) {
        // Null and empty field lists are both returned as null, so callers test only for null.
        return stream != null && stream.fields() != null && !stream.fields().isEmpty()
                ? stream.fields() : null;
    }

    /** Distinct {@code from} of links whose {@code to} is {@code mapperName}. */
    private static List<String> upstreamNames(String mapperName, List<FlowIr.LinkIr> links) {
        Set<String> ret = new LinkedHashSet<>();
        if (links != null) {
            for (FlowIr.LinkIr l : links) {
                // Links with an empty from are ignored here, while MapperXfpBuilder.check only
                // skips a null from.
                if (l != null && mapperName.equals(l.to()) && !StringUtil.isEmpty(l.from())) {
                    ret.add(l.from());
                }
            }
        }
        // In order of first appearance.
        return new ArrayList<>(ret);
    }

    private static FlowIr.ComponentIr find(List<FlowIr.ComponentIr> components, String name) {
        if (components == null || name == null) return null;
        for (FlowIr.ComponentIr c : components) {
            if (c != null && name.equals(c.name())) return c;
        }
        return null;
    }

    private static Set<String> fieldNames(List<FlowIr.FieldIr> fields) {
        Set<String> ret = new LinkedHashSet<>();
        for (FlowIr.FieldIr f : fields) {
            if (f != null && !StringUtil.isEmpty(f.name())) ret.add(f.name());
        }
        return ret;
    }

    /**
     * Output field type: the default type when empty, a list type ({@code ...[]}) reduced to
     * its element type, otherwise the input type unchanged.
     */
    private static String recordFieldType(String type) {
        // Strips one suffix only: "String[]" becomes "String" and "String[][]" becomes "String[]".
        if (StringUtil.isEmpty(type)) return FlowXfpBuilder.DEFAULT_FIELD_TYPE;
        return type.endsWith(ARRAY_SUFFIX)
                ? type.substring(0, type.length() - ARRAY_SUFFIX.length()) : type;
    }
}
