package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.metadata.KintoneFieldMapper;
import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Populates a kintone component's field definitions ({@code CategoryIr} "Fields" rows, I/O
 * stream fields) from kintone metadata on the IR.
 *
 * <p>Handles all six record/subtable types: Get/Put/Delete. The fields are read from the index
 * built by {@code getKintoneFields} during hearing; {@link KintoneFieldMapper} entries supply the
 * kintone and warp types.
 *
 * <p>Resolution is owned by {@link KintoneMetadataIndex}; when it fails the component is left
 * untouched and an error is reported. This class only decides the component's field/property shaping.
 */
final class KintoneXfpEnricher {

    // ---- kintone component types ----
    static final String TYPE_GET = "KintoneRecord(Get)";
    static final String TYPE_PUT = "KintoneRecord(Put)";
    static final String TYPE_DELETE = "KintoneRecord(Delete)";
    static final String TYPE_SUBTABLE_GET = "KintoneSubtableGet";
    static final String TYPE_SUBTABLE_PUT = "KintoneSubtablePut";
    static final String TYPE_SUBTABLE_DELETE = "KintoneSubtableDelete";

    // ---- property names ----
    private static final String PROP_CONNECTION = "Connection";
    private static final String PROP_APP_ID = "AppId";
    private static final String PROP_MODE = "Mode";
    private static final String PROP_SUBTABLE_NAME = "SubtableName";
    private static final String PROP_RECORD_NUMBER = "RecordNumber";

    // ---- category / row / attr values ----
    private static final String CATEGORY_FIELDS = "Fields";
    private static final String ATTR_NAME = "Name";
    private static final String ATTR_TYPE = "Type";
    private static final String ATTR_KEY = "Key";

    // ---- Mode + system-field names ----
    /** {@code Mode} value selecting key addressing; also the default when Mode is empty. */
    private static final String MODE_KEY = "key";
    /** kintone system field: the record $id. */
    private static final String KINTONE_KEY_ID = "$id";
    /** The record $revision; Put appends it to the output. */
    private static final String KINTONE_KEY_REVISION = "$revision";
    private static final String TYPE_INTEGER = "Integer";
    private static final String RECORD_FORMAT = "Record";

    private enum Op {
        READ, PUT, DELETE
    }

    private KintoneXfpEnricher() {
    }

    /**
     * Enriches one kintone component (Get read fields, Put write fields, Delete key fields)
     * if its type is a kintone record/subtable type; other types are returned unchanged. The
     * component is returned unchanged (and a specific error appended) when a required property is
     * missing or kintone metadata cannot be resolved for it.
     *
     * @param index  resolves field definitions from kintone metadata; may be {@code null} (=> error)
     * @param errors receives one specific, component-named message per failure
     */
    static FlowIr.ComponentIr enrich(FlowIr.ComponentIr c, KintoneMetadataIndex index, List<String> errors) {
        Op op = opOf(c.type());
        if (op == null) {
            return c;
        }
        boolean subtable = isSubtable(c.type());

        // Validate the required properties first; if any is missing, report it and leave the
        // component untouched. Delete in a mode other than key needs no kintone field set —
        // skip resolution in that case.
        int before = errors.size();
        String connection = c.propertyValue(PROP_CONNECTION);
        String appId = c.propertyValue(PROP_APP_ID);
        if (StringUtil.isEmpty(connection)) {
            errors.add("component '" + c.name() + "': " + PROP_CONNECTION + " property is required");
        }
        if (StringUtil.isEmpty(appId)) {
            errors.add("component '" + c.name() + "': " + PROP_APP_ID + " property is required");
        }
        // Resolve the fields that define the component: the subtable for subtable components, the
        // main record otherwise.
        String subtableName = null;
        if (subtable) {
            subtableName = c.propertyValue(PROP_SUBTABLE_NAME);
            if (StringUtil.isEmpty(subtableName)) {
                errors.add("component '" + c.name() + "': " + PROP_SUBTABLE_NAME + " property is required for type '"
                        + c.type() + "'");
            }
            // RecordNumber is required only for the subtable components.
            if (StringUtil.isEmpty(c.propertyValue(PROP_RECORD_NUMBER))) {
                errors.add("component '" + c.name() + "': " + PROP_RECORD_NUMBER + " property is required for type '"
                        + c.type() + "'");
            }
        }
        // This check runs before the missing-property check, so a non-key Delete is returned as is
        // even when Connection, AppId or subtable properties were reported missing above; those
        // messages stay in errors.
        if (op == Op.DELETE && !isKeyMode(c.propertyValue(PROP_MODE))) {
            // Non-key delete: nothing to write into the component.
            return c;
        }
        // All property problems are collected first so one call reports every missing property,
        // not just the first.
        if (errors.size() != before) {
            // A required property is missing: report it and leave the component untouched rather
            // than resolving/shaping fields the missing properties were meant to drive.
            return c;
        }
        // A null index is handled like unresolved metadata: one "could not be resolved" error,
        // component unchanged.
        KintoneMetadataIndex.ResolvedFields resolved =
                (index != null) ? index.resolve(connection, appId, subtableName) : null;
        if (resolved == null) {
            // The fields must come from kintone metadata retrieved during hearing
            // (getKintoneFields); leave the component untouched and say exactly what is needed.
            errors.add("component '" + c.name() + "': fields for appId '" + appId + "'"
                    + (subtable ? " subtable '" + subtableName + "'" : "")
                    + " could not be resolved from kintone metadata (call getKintoneFields during hearing)");
            return c;
        }

        // The switch covers every Op constant with no default, so adding an Op fails compilation
        // until a case is added here.
        return switch (op) {
            case READ -> enrichRead(c, index, resolved, errors, before);
            case PUT -> enrichWrite(c, index, resolved, errors, before, subtable);
            case DELETE -> enrichDelete(c, index, resolved, errors, before);
        };
    }

    // ---- Get / SubtableGet: output stream = the specified fields, typed from the read metadata. ----

    private static FlowIr.ComponentIr enrichRead(FlowIr.ComponentIr c, KintoneMetadataIndex index,
                                                 KintoneMetadataIndex.ResolvedFields resolved, List<String> errors,
                                                 int before) {
        FlowIr.StreamIr src = c.output();
        if (src == null || src.fields() == null || src.fields().isEmpty()) {
            errors.add("component '" + c.name() + "': output field definition is required for type '" + c.type()
                    + "' (list the fields to retrieve by name)");
            return c;
        }

        List<FlowIr.FieldIr> typed = new ArrayList<>();
        // Bad entries are skipped with an error rather than aborting, so every unknown or unnamed
        // field is reported in one pass.
        for (FlowIr.FieldIr f : src.fields()) {
            if (f == null || StringUtil.isEmpty(f.name())) {
                errors.add("component '" + c.name() + "': field entry with empty name");
                continue;
            }
            KintoneFieldMapper.FieldEntry meta = index.findReadField(resolved, f.name());
            if (meta == null) {
                errors.add("component '" + c.name() + "': field '" + f.name() + "' not found in kintone read metadata");
                continue;
            }
            typed.add(field(f.name(), meta.warpType()));
        }
        // A single bad field discards the whole typed list; the output is rebuilt only when every
        // declared field resolved.
        if (errors.size() != before) {
            return c;
        }

        // The output becomes a Record stream of exactly the declared fields, in declared order,
        // each retyped from read metadata; input and categories are kept.
        return withStreams(c, c.input(), recordStream(typed), c.categories());
    }

    // ---- Put / SubtablePut: Fields = the fields being written + optional update keys; the
    //      record Put output appends the kintone-assigned keys ($id, $revision). ----

    private static FlowIr.ComponentIr enrichWrite(FlowIr.ComponentIr c, KintoneMetadataIndex index,
                                                  KintoneMetadataIndex.ResolvedFields resolved, List<String> errors,
                                                  int before, boolean subtable) {
        FlowIr.StreamIr src = c.input();
        if (src == null || src.fields() == null || src.fields().isEmpty()) {
            errors.add("component '" + c.name() + "': input field definition is required for type '" + c.type()
                    + "' (list the fields to write by name)");
            return c;
        }

        List<FlowIr.FieldIr> selection = validateWriteFields(c, index, resolved, src.fields(), errors);
        if (errors.size() != before) {
            return c;
        }
        // Existing categories are copied and a new Fields category is added after them; a Fields
        // category already present is not replaced.
        List<FlowIr.CategoryIr> categories = appendFieldsCategory(c, index, resolved, selection);
        // The declared input types are replaced by warp types from write metadata; only names and
        // order come from the declaration.
        FlowIr.StreamIr input = recordStream(fieldsWithTypes(index, resolved, selection));

        FlowIr.StreamIr output;
        // Subtable Put keeps c.output() as declared, which may be null.
        if (subtable) {
            // Subtable Put keeps its declared output; no $id/$revision are appended.
            output = c.output();
        } else {
            // Record Put: the written fields followed by $id/$revision, so downstream components
            // can map the kintone-assigned keys.
            output = putOutput(fieldsWithTypes(index, resolved, selection));
        }
        return withStreams(c, input, output, categories);
    }

    // ---- Delete: Mode=key requires the key fields as both Fields rows (Key) and the input
    //      stream; other modes are left untouched by enrich. ----

    private static FlowIr.ComponentIr enrichDelete(FlowIr.ComponentIr c, KintoneMetadataIndex index,
                                                   KintoneMetadataIndex.ResolvedFields resolved, List<String> errors,
                                                   int before) {
        FlowIr.StreamIr src = c.input();
        if (src == null || src.fields() == null || src.fields().isEmpty()) {
            errors.add("component '" + c.name() + "': input field definition (key fields) is required for Mode="
                    + MODE_KEY + " of '" + c.type() + "'");
            return c;
        }

        List<FlowIr.FieldIr> selection = validateWriteFields(c, index, resolved, src.fields(), errors);
        if (errors.size() != before) {
            return c;
        }

        // Every delete field is a key row.
        List<FlowIr.CategoryIr> categories =
                new ArrayList<>(c.categories() != null ? c.categories() : List.<FlowIr.CategoryIr>of());
        List<FlowIr.RowIr> rows = new ArrayList<>();
        for (FlowIr.FieldIr sel : selection) {
            KintoneFieldMapper.FieldEntry meta = index.findWriteField(resolved, sel.name());
            // Unlike Put, Key is "true" for every row regardless of the field's role.
            rows.add(row(sel.name(), meta != null ? meta.kintoneType() : null, true));
        }
        categories.add(new FlowIr.CategoryIr(CATEGORY_FIELDS, rows));
        FlowIr.StreamIr input = recordStream(fieldsWithTypes(index, resolved, selection));
        // The output stream is kept as declared.
        return withStreams(c, input, c.output(), categories);
    }

    /**
     * Validates each declared field against the write metadata and returns the validated
     * selection. Errors are appended to {@code errors}; a read-only field is accepted only when
     * its role is "key".
     */
    private static List<FlowIr.FieldIr> validateWriteFields(FlowIr.ComponentIr c, KintoneMetadataIndex index,
                                                            KintoneMetadataIndex.ResolvedFields resolved,
                                                            List<FlowIr.FieldIr> fields, List<String> errors) {
        List<FlowIr.FieldIr> selection = new ArrayList<>();
        for (FlowIr.FieldIr f : fields) {
            if (f == null || StringUtil.isEmpty(f.name())) {
                errors.add("component '" + c.name() + "': field entry with empty name");
                continue;
            }
            KintoneFieldMapper.FieldEntry meta = index.findWriteField(resolved, f.name());
            if (meta == null) {
                errors.add("component '" + c.name() + "': field '" + f.name() + "' not found in kintone write metadata");
                continue;
            }
            // A read-only kintone type passes only with role exactly "key" (case-sensitive),
            // unlike Mode, which is compared ignoring case.
            if (KintoneSystemFields.isReadOnlyType(meta.kintoneType()) && !"key".equals(f.role())) {
                errors.add("component '" + c.name() + "': field '" + f.name()
                        + "' is read-only and can be used only as an update key (\"role\": \"key\")");
                continue;
            }
            selection.add(f);
        }
        return selection;
    }

    /** Appends the write-field rows (Key=true for role "key") as the {@code Fields} category. */
    private static List<FlowIr.CategoryIr> appendFieldsCategory(FlowIr.ComponentIr c, KintoneMetadataIndex index,
                                                                KintoneMetadataIndex.ResolvedFields resolved,
                                                                List<FlowIr.FieldIr> selection) {
        List<FlowIr.CategoryIr> categories =
                new ArrayList<>(c.categories() != null ? c.categories() : List.<FlowIr.CategoryIr>of());
        List<FlowIr.RowIr> rows = new ArrayList<>();
        for (FlowIr.FieldIr sel : selection) {
            KintoneFieldMapper.FieldEntry meta = index.findWriteField(resolved, sel.name());
            boolean key = "key".equals(sel.role());
            rows.add(row(sel.name(), meta != null ? meta.kintoneType() : null, key));
        }
        categories.add(new FlowIr.CategoryIr(CATEGORY_FIELDS, rows));
        return categories;
    }

    /** Put output: the written fields followed by the kintone-assigned keys $id and $revision. */
    private static FlowIr.StreamIr putOutput(List<FlowIr.FieldIr> writeFields) {
        List<FlowIr.FieldIr> ret = new ArrayList<>(writeFields);
        // $id goes before $revision. A field the caller already listed is not added again, e.g.
        // written [name, $id] gives [name, $id, $revision].
        addIfAbsent(ret, KINTONE_KEY_ID, TYPE_INTEGER);
        addIfAbsent(ret, KINTONE_KEY_REVISION, TYPE_INTEGER);
        return recordStream(ret);
    }

    /** Fields with warp types resolved from the write metadata (the default type when unresolved). */
    private static List<FlowIr.FieldIr> fieldsWithTypes(KintoneMetadataIndex index,
                                                        KintoneMetadataIndex.ResolvedFields resolved,
                                                        List<FlowIr.FieldIr> selection) {
        List<FlowIr.FieldIr> ret = new ArrayList<>();
        for (FlowIr.FieldIr sel : selection) {
            KintoneFieldMapper.FieldEntry meta = index.findWriteField(resolved, sel.name());
            // A selection entry without write metadata still gets a field, typed with the
            // builder's default type instead of being dropped.
            ret.add(field(sel.name(), meta != null ? meta.warpType() : FlowXfpBuilder.DEFAULT_FIELD_TYPE));
        }
        return ret;
    }

    private static void addIfAbsent(List<FlowIr.FieldIr> fields, String name, String type) {
        for (FlowIr.FieldIr f : fields) {
            // Null entries are skipped, so a null in the list cannot throw here.
            if (f != null && name.equals(f.name())) {
                return;
            }
        }
        fields.add(field(name, type));
    }

    /** A Fields row: Name, optional Type, and Key ("true"/"false"). */
    private static FlowIr.RowIr row(String name, String kintoneType, boolean key) {
        List<FlowIr.AttrIr> attrs = new ArrayList<>();
        attrs.add(new FlowIr.AttrIr(ATTR_NAME, name));
        // Type is omitted when the kintone type is unknown.
        if (!StringUtil.isEmpty(kintoneType)) {
            attrs.add(new FlowIr.AttrIr(ATTR_TYPE, kintoneType));
        }
        // Key is always present, as the string "true" or "false".
        attrs.add(new FlowIr.AttrIr(ATTR_KEY, key ? "true" : "false"));
        return new FlowIr.RowIr(attrs);
    }

    private static FlowIr.ComponentIr withStreams(FlowIr.ComponentIr c, FlowIr.StreamIr input,
                                                  FlowIr.StreamIr output, List<FlowIr.CategoryIr> categories) {
        // Only categories and the two streams change; every other component of the record is
        // carried over, so a new ComponentIr component must be passed through here too.
        return new FlowIr.ComponentIr(c.name(), c.type(), c.properties(), categories,
                input, output, c.mapper(), c.excel(), c.pdf());
    }

    private static FlowIr.StreamIr recordStream(List<FlowIr.FieldIr> fields) {
        // Every stream built here uses the "Record" format and a null third argument.
        return new FlowIr.StreamIr(RECORD_FORMAT, fields, null);
    }

    private static FlowIr.FieldIr field(String name, String type) {
        // Only name and type are set; the other five attributes are always null.
        return new FlowIr.FieldIr(name, type, null, null, null, null, null);
    }

    private static Op opOf(String type) {
        if (TYPE_GET.equals(type) || TYPE_SUBTABLE_GET.equals(type)) {
            return Op.READ;
        }

        if (TYPE_PUT.equals(type) || TYPE_SUBTABLE_PUT.equals(type)) {
            return Op.PUT;
        }

        // Any type outside the six constants yields null, and enrich then returns the component
        // without validating or reporting anything.
        if (TYPE_DELETE.equals(type) || TYPE_SUBTABLE_DELETE.equals(type)) {
            return Op.DELETE;
        }

        return null;
    }

    private static boolean isSubtable(String type) {
        return TYPE_SUBTABLE_GET.equals(type) || TYPE_SUBTABLE_PUT.equals(type)
                || TYPE_SUBTABLE_DELETE.equals(type);
    }

    /** Mode defaults to {@code key} when empty. */
    private static boolean isKeyMode(String mode) {
        // An empty or null Mode counts as key mode, and "KEY" or "Key" also select it because of
        // equalsIgnoreCase.
        return StringUtil.isEmpty(mode) || MODE_KEY.equalsIgnoreCase(mode);
    }

}
