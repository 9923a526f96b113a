/*
 * Checks a flow IR for structural problems and appends one message per problem to the caller's
 * list, without throwing or returning a status. validate walks the components in order, checks
 * each one and collects their names. Once every name is known, it checks the links against that
 * name set. Component checks cover the type against the catalog, unnamed properties and
 * categories, and duplicate top-level field names in each stream.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.flow.xfp.FlowIr.CategoryIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.ComponentIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.FieldIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.LinkIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.PropertyIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.StreamIr;
import com.infoteria.fenratra.util.StringUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Structural validation for a flow IR: component names and types, property and category names,
 * duplicate fields, and link endpoints / duplicate links.
 *
 * <p>Reports, never drops — every violation is appended to {@code errors}.
 */
final class FlowStructureValidator {

    /** {@link LinkIr#fromState()} used when a link has no state. */
    private static final String STATE_DEFAULT = "default";

    private FlowStructureValidator() {
    }

    /** Reports the structural violations of {@code flow} into {@code errors}. */
    static void validate(FlowIr flow, Set<String> componentTypes, List<String> errors) {
        // A missing or empty component list is one error, and nothing else is checked.
        if (flow == null || flow.components() == null || flow.components().isEmpty()) {
            errors.add("flow has no components");
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (ComponentIr c : flow.components()) {
            // A component without a name is reported and skipped entirely. Its type, properties
            // and fields go unchecked, and links naming it are later reported as not found.
            if (c == null || StringUtil.isEmpty(c.name())) {
                errors.add("component with empty name");
                continue;
            }
            // The duplicate is still validated, but the set keeps the name only once, so links can
            // reach it.
            if (!names.add(c.name())) {
                errors.add("component '" + c.name() + "': duplicate component name");
            }
            validateComponent(c, componentTypes, errors);
        }
        validateLinks(flow, names, errors);
    }

    private static void validateComponent(ComponentIr c, Set<String> componentTypes, List<String> errors) {
        if (StringUtil.isEmpty(c.type())) {
            errors.add("component '" + c.name() + "': type is required");
        } else if (!componentTypes.isEmpty() && !componentTypes.contains(c.type())) {
            errors.add("component '" + c.name() + "': unknown component type '" + c.type()
                    + "' (use a type listed in the catalog)");
        }
        if (c.properties() != null) {
            for (PropertyIr p : c.properties()) {
                if (p == null || StringUtil.isEmpty(p.name())) {
                    errors.add("component '" + c.name() + "': property with empty name");
                }
            }
        }
        if (c.categories() != null) {
            for (CategoryIr cat : c.categories()) {
                if (cat == null || StringUtil.isEmpty(cat.name())) {
                    errors.add("component '" + c.name() + "': category with empty name");
                }
            }
        }
        checkDuplicateFields(c, "input", c.input(), errors);
        checkDuplicateFields(c, "output", c.output(), errors);
    }

    /** Reports top-level fields of {@code stream} that share a name. */
    private static void checkDuplicateFields(ComponentIr c, String slot, StreamIr stream, List<String> errors) {
        // An absent stream or field list is not an error.
        if (stream == null || stream.fields() == null) {
            return;
        }
        // Only top-level fields are compared; children of group fields are never checked for
        // duplicates.
        Set<String> seen = new HashSet<>();
        for (FieldIr f : stream.fields()) {
            // Unnamed fields are skipped, so several of them don't count as duplicates of each
            // other.
            if (f == null || StringUtil.isEmpty(f.name())) {
                continue;
            }
            if (!seen.add(f.name())) {
                errors.add("component '" + c.name() + "': duplicate field name '" + f.name() + "' in " + slot);
            }
        }
    }

    private static void validateLinks(FlowIr flow, Set<String> names, List<String> errors) {
        if (flow.links() == null) {
            return;
        }
        Set<String> seenExits = new HashSet<>();
        for (LinkIr l : flow.links()) {
            if (l == null || StringUtil.isEmpty(l.from()) || StringUtil.isEmpty(l.to())) {
                errors.add("link with empty from/to");
                continue;
            }
            // Both endpoints are checked separately, so one link can add two errors. It still goes
            // on to the duplicate check.
            if (!names.contains(l.from())) {
                errors.add("link from '" + l.from() + "': component not found");
            }
            if (!names.contains(l.to())) {
                errors.add("link to '" + l.to() + "': component not found");
            }
            // Empty states and connectors are normalized so equal links compare equal. For
            // example, A→B with a null state and A→B with state "default", both without
            // connectors, each give the key parts A, default, "", B, "", so the second is
            // reported.
            String state = StringUtil.isEmpty(l.fromState()) ? STATE_DEFAULT : l.fromState();
            String connector = StringUtil.isEmpty(l.fromConnector()) ? "" : l.fromConnector();
            String toConnector = StringUtil.isEmpty(l.toConnector()) ? "" : l.toConnector();
            // Newline separators keep adjacent parts from merging. Without them, "AB"+"C" would
            // match "A"+"BC".
            String key = String.join("\n", l.from(), state, connector, l.to(), toConnector);
            if (!seenExits.add(key)) {
                errors.add("component '" + l.from() + "': duplicate link to '" + l.to() + "'");
            }
        }
    }

}
