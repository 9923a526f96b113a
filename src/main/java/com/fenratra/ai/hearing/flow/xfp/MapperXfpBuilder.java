package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and checks a mapper component ({@code Mapper2}).
 *
 * <p>Besides the component type {@code Mapper2}, {@code MultiFieldMapper} also
 * routes here for its mappings and function args: the generic mapping / function
 * checks run for both, and the {@code multiField=true} source and target kinds are
 * accepted only for {@code MultiFieldMapper}. The MultiFieldMapper rules (single
 * upstream, target and source kinds, output columns, no PassStream) are checked
 * afterwards by {@link MultiFieldMapperXfpBuilder#check}.
 */
final class MapperXfpBuilder {

    /** Component type built by this builder. MultiFieldMapper is accepted as well — see class doc. */
    static final String TYPE_MAPPER = "Mapper2";

    private MapperXfpBuilder() {}

    /**
     * Validate one mapper component. When the component is a {@code MultiFieldMapper}, its
     * own rules are checked as well by {@link MultiFieldMapperXfpBuilder#check}.
     */
    private static void check(FlowIr.ComponentIr c, List<FlowIr.LinkIr> links, Set<String> names,
            Set<String> functionTypes, List<FlowIr.ComponentIr> allComponents, List<String> errors) {
        // Computed before the type gate so MultiFieldMapper passes it; the same flag later decides
        // whether multiField sources and targets are allowed.
        boolean multiFieldMapper = MultiFieldMapperXfpBuilder.isDomain(c);
        if (!TYPE_MAPPER.equals(c.type()) && !multiFieldMapper) {
            errors.add("component '" + c.name() + "': mapper is only allowed for type " + TYPE_MAPPER
                    + " / MultiFieldMapper");
            return;
        }
        FlowIr.MapperIr mapper = c.mapper();
        // A null passStream counts as false.
        boolean passStream = Boolean.TRUE.equals(mapper.passStream());
        // Only reported, not returned, so the remaining checks still collect their errors in the
        // same pass.
        if (!passStream && (mapper.mappings() == null || mapper.mappings().isEmpty())) {
            errors.add("mapper '" + c.name() + "': mappings is required unless passStream=true");
        }

        // Components linked into this mapper.
        Set<String> incoming = new HashSet<>();
        // Only links into this mapper count; a link without a from is ignored, and repeated links
        // collapse in the set.
        if (links != null) {
            for (FlowIr.LinkIr l : links) {
                if (l != null && c.name().equals(l.to()) && l.from() != null) {
                    incoming.add(l.from());
                }
            }
        }

        // Functions (flat list, referenced by source.function).
        Set<String> functionNames = new LinkedHashSet<>();
        if (mapper.functions() != null) {
            for (FlowIr.MapFunctionIr f : mapper.functions()) {
                if (f == null || StringUtil.isEmpty(f.name())) {
                    errors.add("mapper '" + c.name() + "': function with empty name");
                    continue;
                }
                // The first occurrence stays registered; each later repeat adds one error.
                if (!functionNames.add(f.name())) {
                    errors.add("mapper '" + c.name() + "': duplicate function name '" + f.name() + "'");
                }
                if (StringUtil.isEmpty(f.type())) {
                    errors.add("mapper '" + c.name() + "': function '" + f.name() + "' has no type");
                } else if (!functionTypes.isEmpty() && !functionTypes.contains(f.type())) {
                    errors.add("mapper '" + c.name() + "': unknown function type '" + f.type()
                            + "' (use a type listed in the catalog)");
                }
            }
        }
        // Function args.
        if (mapper.functions() != null) {
            for (FlowIr.MapFunctionIr f : mapper.functions()) {
                if (f == null || f.args() == null) continue;
                for (FlowIr.MapSourceIr arg : f.args()) {
                    validateSource(c.name(), "function '" + f.name() + "' arg", arg, incoming,
                            functionNames, allComponents, multiFieldMapper, errors);
                }
            }
        }

        // Mapping sources + targets.
        Set<String> targetFields = new HashSet<>();
        if (mapper.mappings() != null) {
            for (FlowIr.MappingIr m : mapper.mappings()) {
                // A broken mapping is reported and skipped; the remaining mappings are still
                // checked.
                if (m == null || m.source() == null || m.target() == null) {
                    errors.add("mapper '" + c.name() + "': mapping needs both source and target");
                    continue;
                }
                validateSource(c.name(), "mapping source", m.source(), incoming, functionNames,
                        allComponents, multiFieldMapper, errors);

                boolean hasField = !StringUtil.isEmpty(m.target().field());
                boolean hasFlowVar = !StringUtil.isEmpty(m.target().flowVariable());
                // Counts as one kind when either half is set; whether both halves are present is
                // checked below.
                boolean hasCp = !StringUtil.isEmpty(m.target().component())
                        || !StringUtil.isEmpty(m.target().property());
                boolean hasMultiField = Boolean.TRUE.equals(m.target().multiField());
                // Example: field plus flowVariable gives 2, and a target with nothing set gives 0;
                // both are rejected.
                int tcount = (hasField ? 1 : 0) + (hasFlowVar ? 1 : 0) + (hasCp ? 1 : 0)
                        + (hasMultiField ? 1 : 0);
                if (tcount != 1) {
                    errors.add("mapper '" + c.name() + "': mapping target must have exactly one of"
                            + " field / component+property / flowVariable / multiField"
                            + " (MultiFieldMapper only)");
                    continue;
                }
                if (hasMultiField && !multiFieldMapper) {
                    errors.add("mapper '" + c.name() + "': mapping target multiField is only"
                            + " available for type MultiFieldMapper");
                    continue;
                }
                // Reported without continue, so the same target still goes through the duplicate
                // check.
                if (hasField && passStream) {
                    errors.add("mapper '" + c.name() + "': passStream=true allows only"
                            + " component+property targets");
                }
                if (hasField && !targetFields.add(m.target().field())) {
                    errors.add("mapper '" + c.name() + "': duplicate mapping target field '"
                            + m.target().field() + "'");
                }
                if (hasCp) {
                    if (StringUtil.isEmpty(m.target().component())
                            || StringUtil.isEmpty(m.target().property())) {
                        errors.add("mapper '" + c.name()
                                + "': mapping target needs both component and property");
                    } else if (!names.contains(m.target().component())) {
                        errors.add("mapper '" + c.name() + "': target component '"
                                + m.target().component() + "' not found");
                    }
                }
            }
        }
        // MultiFieldMapper specific rules.
        if (multiFieldMapper) {
            // Runs even when the generic checks above already failed, so all errors show up
            // together.
            MultiFieldMapperXfpBuilder.check(c, links, allComponents, errors);
        }
    }

    private static void validateSource(String mapperName, String where, FlowIr.MapSourceIr s,
            Set<String> incoming, Set<String> functionNames,
            List<FlowIr.ComponentIr> allComponents, boolean multiFieldMapper, List<String> errors) {
        if (s == null) {
            errors.add("mapper '" + mapperName + "': " + where + " is missing");
            return;
        }
        boolean hasField = !StringUtil.isEmpty(s.field());
        boolean hasProperty = !StringUtil.isEmpty(s.property());
        boolean hasStreamVariable = !StringUtil.isEmpty(s.streamVariable());
        boolean hasFlowVariable = !StringUtil.isEmpty(s.flowVariable());
        boolean hasFunction = !StringUtil.isEmpty(s.function());
        // Any non-null constValue counts as a constant, even an empty one.
        boolean hasConst = s.constValue() != null;
        boolean hasMultiField = Boolean.TRUE.equals(s.multiField());
        // component is not counted: it only accompanies field, property, streamVariable or
        // multiField, so a bare component gives 0 and is rejected.
        int count = (hasField ? 1 : 0) + (hasProperty ? 1 : 0) + (hasStreamVariable ? 1 : 0)
                + (hasFlowVariable ? 1 : 0) + (hasFunction ? 1 : 0) + (hasConst ? 1 : 0)
                + (hasMultiField ? 1 : 0);
        if (count != 1) {
            errors.add("mapper '" + mapperName + "': " + where
                    + " must have exactly one of component+field / component+property"
                    + " / component+streamVariable / flowVariable / function / constValue"
                    + " / component+multiField (MultiFieldMapper only)");
            return;
        }
        // Example: output 2 with a function is accepted; output 0, or any output on a non-function
        // source, is rejected.
        if (s.output() != null && (!hasFunction || s.output().intValue() < 1)) {
            errors.add("mapper '" + mapperName + "': " + where
                    + " output requires a function reference and must be >= 1");
            return;
        }
        // Handled first and returned, so a multiField source never reaches the field or property
        // branches.
        if (hasMultiField) {
            // {"component": "<upstream>", "multiField": true}, MultiFieldMapper only.
            if (!multiFieldMapper) {
                errors.add("mapper '" + mapperName + "': " + where
                        + " multiField is only available for type MultiFieldMapper");
            } else if (StringUtil.isEmpty(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where
                        + " needs both component and multiField");
            } else if (!incoming.contains(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where + " component '"
                        + s.component() + "' is not linked into this mapper");
            }
            return;
        }
        if (hasField) {
            // component + field: needs an incoming link, and the field path is checked
            // against the component's declared output when known.
            if (StringUtil.isEmpty(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where
                        + " needs both component and field");
            } else if (!incoming.contains(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where + " component '"
                        + s.component() + "' is not linked into this mapper");
            } else {
                validateFieldPath(mapperName, where, s.component(), s.field(), allComponents, errors);
            }
        } else if (hasProperty) {
            // component + property needs an incoming link as well.
            if (StringUtil.isEmpty(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where
                        + " needs both component and property");
            } else if (!incoming.contains(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where + " component '"
                        + s.component() + "' is not linked into this mapper");
            }
        } else if (hasStreamVariable) {
            // component + streamVariable: only presence and the incoming link are checked;
            // the stream variable name itself is not validated.
            if (StringUtil.isEmpty(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where
                        + " needs both component and streamVariable");
            } else if (!incoming.contains(s.component())) {
                errors.add("mapper '" + mapperName + "': " + where + " component '"
                        + s.component() + "' is not linked into this mapper");
            }
        } else if (hasFunction && !functionNames.contains(s.function())) {
            // hasFlowVariable / hasConst: nothing to resolve here.
            errors.add("mapper '" + mapperName + "': " + where + " function '"
                    + s.function() + "' not found");
        }
    }

    /**
     * Resolve a slash-separated field {@code path} (e.g. {@code Loop/Inner}) against
     * {@code component}'s declared output structure. Only checked when that output declares
     * fields and either the path or the structure is nested; unresolvable paths are reported.
     */
    private static void validateFieldPath(String mapperName, String where, String component,
            String path, List<FlowIr.ComponentIr> allComponents, List<String> errors) {
        // Without component context nothing is reported, to avoid false errors.
        if (allComponents == null) return; // no stream context available -> cannot resolve
        FlowIr.StreamIr output = null;
        // The first component with a matching name wins.
        for (FlowIr.ComponentIr c : allComponents) {
            if (c != null && component.equals(c.name())) {
                output = c.output();
                break;
            }
        }
        if (output == null || output.fields() == null || output.fields().isEmpty()) {
            return; // nothing known about this component -> can't resolve, don't false-error
        }
        // Example: "Loop/Inner" is nested by its path, and "Name" is nested when any top-level
        // output field has children; a flat name against a flat structure is not looked up at all.
        boolean nested = path.indexOf('/') >= 0 || hasNestedFields(output.fields());
        if (!nested) {
            return; // flat reference against a flat structure; not verified
        }
        // String.split drops trailing empty segments ("a/" becomes ["a"]), while a leading slash
        // yields an empty first segment that never resolves.
        if (!resolveFieldPath(output.fields(), path.split("/"), 0)) {
            errors.add("mapper '" + mapperName + "': " + where + " field path '" + path
                    + "' does not resolve against component '" + component
                    + "' output structure");
        }
    }

    /** True when any top-level field has children (indicating a nested structure). */
    private static boolean hasNestedFields(List<FlowIr.FieldIr> fields) {
        for (FlowIr.FieldIr f : fields) {
            if (f != null && f.children() != null && !f.children().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Walk {@code segments}[idx..] through {@code fields} and their children. */
    private static boolean resolveFieldPath(List<FlowIr.FieldIr> fields, String[] segments, int idx) {
        // Running out of children before the last segment means the path goes deeper than the
        // structure.
        if (fields == null || idx >= segments.length) return false;
        for (FlowIr.FieldIr f : fields) {
            // Only the first field with a matching name is followed; later duplicates are not
            // tried.
            if (f == null || !segments[idx].equals(f.name())) continue;
            if (idx == segments.length - 1) return true; // last segment resolved
            return resolveFieldPath(f.children(), segments, idx + 1);
        }
        return false;
    }

    /**
     * Derive the mapper output fields from its mapping targets (deduplicated, mapping order).
     * A field's type is the target type, else the source type.
     */
    static List<FlowIr.FieldIr> deriveOutputFields(FlowIr.MapperIr mapper,
            List<FlowIr.ComponentIr> allComponents) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (mapper.mappings() != null) {
            for (FlowIr.MappingIr m : mapper.mappings()) {
                // Only field targets become output columns; component+property, flowVariable and
                // multiField targets add none.
                if (m == null || m.target() == null || StringUtil.isEmpty(m.target().field())) continue;
                String type = !StringUtil.isEmpty(m.target().type())
                        ? m.target().type()
                        : sourceType(m.source(), allComponents);
                // With duplicate targets the first mapping's type wins: "A" typed String, then "A"
                // typed Integer, gives String.
                fields.putIfAbsent(m.target().field(), type);
            }
        }
        List<FlowIr.FieldIr> ret = new ArrayList<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            ret.add(new FlowIr.FieldIr(e.getKey(), e.getValue(), null, null, null, null, null));
        }
        return ret;
    }

    private static String sourceType(FlowIr.MapSourceIr s, List<FlowIr.ComponentIr> allComponents) {
        if (s == null) return FlowXfpBuilder.DEFAULT_FIELD_TYPE;
        // A constant never looks at components; without constType it gets the default type.
        if (s.constValue() != null) {
            return !StringUtil.isEmpty(s.constType()) ? s.constType() : FlowXfpBuilder.DEFAULT_FIELD_TYPE;
        }
        // Only a top-level field name matches, so a nested path such as "Loop/Inner", and function
        // or flowVariable sources, fall back to the default type.
        if (!StringUtil.isEmpty(s.component()) && !StringUtil.isEmpty(s.field()) && allComponents != null) {
            for (FlowIr.ComponentIr c : allComponents) {
                if (c == null || !s.component().equals(c.name()) || c.output() == null
                        || c.output().fields() == null) continue;
                for (FlowIr.FieldIr f : c.output().fields()) {
                    // A matching field with no type is passed over and the search continues.
                    if (f != null && s.field().equals(f.name()) && !StringUtil.isEmpty(f.type())) {
                        return f.type();
                    }
                }
            }
        }
        return FlowXfpBuilder.DEFAULT_FIELD_TYPE;
    }

    /**
     * Check the mapper component and, when it is valid, append its {@code PassStream}
     * property (when set) and its mappings into {@code el}. Returns the output stream,
     * derived from the mapping targets when none is declared; on check errors the declared
     * output is returned unchanged.
     *
     * <p>For {@code MultiFieldMapper} the mappings and the field name category are appended
     * and the output is derived from the input stream.
     */
    static FlowIr.StreamIr appendMapper(Document doc, Element el, FlowIr.ComponentIr c,
            List<FlowIr.LinkIr> links, Set<String> names, Set<String> functionTypes,
            List<FlowIr.ComponentIr> allComponents, List<String> errors) {
        // Compares counts rather than emptiness, so errors from earlier components do not stop
        // this one from being built.
        int before = errors.size();
        check(c, links, names, functionTypes, allComponents, errors);
        if (errors.size() != before) {
            return c.output();
        }
        // No PassStream is written here because check already rejects it; mappings come before the
        // FieldName category.
        if (MultiFieldMapperXfpBuilder.isDomain(c)) {
            MapperMappingsBuilder.appendMappings(doc, el, c, links);
            return MultiFieldMapperXfpBuilder.appendFieldNamesAndDeriveOutput(
                    doc, el, c, links, allComponents);
        }
        FlowIr.MapperIr m = c.mapper();
        FlowIr.StreamIr output = c.output();
        // With passStream the declared output is returned as is and nothing is derived.
        if (Boolean.TRUE.equals(m.passStream())) {
            FlowXfpBuilder.appendSimpleProperty(doc, el, "PassStream", "true");
        } else if (output == null) {
            // Example: targets "A" and "B" with no declared output give a Record stream with
            // fields A and B.
            output = new FlowIr.StreamIr("Record", deriveOutputFields(m, allComponents), null);
        } else if (output.fields() == null || output.fields().isEmpty()) {
            // Keeps the declared format and properties and replaces only the empty field list.
            output = new FlowIr.StreamIr(output.format(),
                    deriveOutputFields(m, allComponents), output.properties());
        }
        // Mappings are appended after the PassStream property.
        MapperMappingsBuilder.appendMappings(doc, el, c, links);
        return output;
    }
}
