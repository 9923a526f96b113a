/*
 * Checks and writes the input column definitions for three RDB writer component types into an XML
 * DOM, and works out the output stream for the diff type. appendFieldInputs ignores any other type
 * and needs a non-empty input.fields. It turns each field's role into an attribute value through
 * attrValue and adds one Row per field under an AdditionalProp named Field(Input). deriveOutput
 * copies the input field names and types, then appends a String result column named by
 * diffColumnName for the locale. Both methods add problems to the caller's errors list instead of
 * throwing, so one pass can report several bad fields.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RDB(Put) / RDBMerge / RDB(Diff) のフィールド定義 (Field(Input)) と出力ストリーム導出を担うヘルパ。{@link FlowXfpBuilder} の依存先で同一
 * パッケージ (package-private)。
 *
 * <p>{@code Field(Input)} 各 Row の属性名は RDB(Put)/RDBMerge では {@code Key}、RDB(Diff) では {@code Kind} とする。
 */
final class RdbWriterXfpBuilder {

    static final String TYPE_PUT = "RDB(Put)";
    static final String TYPE_MERGE = "RDBMerge";
    static final String TYPE_DIFF = "RDB(Diff)";

    private RdbWriterXfpBuilder() {
    }

    /**
     * The match is exact and case-sensitive, and equals is called on the constants, so a null type
     * returns false.
     */
    static boolean isRdbWriter(String type) {
        return TYPE_PUT.equals(type) || TYPE_MERGE.equals(type) || TYPE_DIFF.equals(type);
    }

    /**
     * RDB ライター ({@code RDB(Put)/RDBMerge/RDB(Diff)}) に {@code input.fields} を {@code Field(Input)}
     * として書き出す。型未指定のフィールドは {@link FlowXfpBuilder#DEFAULT_FIELD_TYPE} を使う。
     *
     * <p>role の写し方: RDB(Diff) は compare(未指定も同じ)→"Compare"、key→"Key1"、update→"Update"。
     * それ以外は未指定→"false"、key→"true"、RDBMerge のみ insert/update をそのまま書く。
     * 有効でない role や input.fields の欠落は errors に積む。
     */
    static void appendFieldInputs(Document doc, Element el, FlowIr.ComponentIr c, List<String> errors) {
        String type = c.type();
        if (!isRdbWriter(type)) {
            return;
        }
        FlowIr.StreamIr input = c.input();
        // A null stream, a null list and an empty list are all handled the same way: one error
        // naming the component and type, and nothing is appended to el.
        if (input == null || input.fields() == null || input.fields().isEmpty()) {
            errors.add("component '" + c.name() + "': input field definition is required for type '"
                    + type + "' (list the columns to write in input.fields)");
            return;
        }
        // Diff rows carry the mapped role under Kind, while Put and Merge rows carry it under Key.
        String attrName = TYPE_DIFF.equals(type) ? "Kind" : "Key";
        Element cat = XfpDom.fe(doc, "AdditionalProp");
        cat.setAttribute("name", "Field(Input)");
        for (FlowIr.FieldIr f : input.fields()) {
            // A null entry or an entry with an empty name is skipped without an error.
            if (f == null || StringUtil.isEmpty(f.name())) {
                continue;
            }
            String value = attrValue(type, f.role());
            // After an invalid role the loop continues, so every bad field is reported. The
            // category element is still appended at the end, even if none of its rows were
            // written.
            if (value == null) {
                errors.add("component '" + c.name() + "': field '" + f.name() + "' has invalid role '"
                        + f.role() + "' for type '" + type + "' (allowed: " + allowedRoles(type) + ")");
                continue;
            }
            Element row = XfpDom.fe(doc, "Row");
            row.setAttribute("Name", f.name());
            // An empty or null type falls back to the shared default, so every written Row has a
            // Type.
            row.setAttribute("Type", !StringUtil.isEmpty(f.type()) ? f.type() : FlowXfpBuilder.DEFAULT_FIELD_TYPE);
            row.setAttribute(attrName, value);
            cat.appendChild(row);
        }
        el.appendChild(cat);
    }

    /**
     * RDB(Diff) の実出力ストリーム = 入力 field(同名) + 結果列。他は null。
     * 入力 field が結果列名と衝突する場合は errors に積んで null を返す。
     */
    static FlowIr.StreamIr deriveOutput(FlowIr.ComponentIr c, List<String> errors, String locale) {
        // A non-diff type yields null. A missing input also yields null, but no error is added
        // here.
        if (!TYPE_DIFF.equals(c.type())) {
            return null;
        }
        FlowIr.StreamIr input = c.input();
        if (input == null || input.fields() == null || input.fields().isEmpty()) {
            return null;
        }
        String diffColumn = diffColumnName(locale);
        List<FlowIr.FieldIr> outFields = new ArrayList<>();
        for (FlowIr.FieldIr f : input.fields()) {
            if (f == null || StringUtil.isEmpty(f.name())) {
                continue;
            }
            // For example, with locale "en" and an input field named DiffType, an error is added
            // and null is returned, and any fields collected so far are dropped.
            if (diffColumn.equals(f.name())) {
                errors.add("component '" + c.name() + "': input field '" + f.name()
                        + "' conflicts with the RDBDiff result column '" + diffColumn + "'; rename it");
                return null;
            }
            // Only name and type are copied; the other five components, the role among them, are
            // null in the output.
            outFields.add(new FlowIr.FieldIr(f.name(), f.type(), null, null, null, null, null));
        }
        // The result column is always last and always String, whatever the input types are.
        outFields.add(new FlowIr.FieldIr(diffColumn, "String", null, null, null, null, null));
        // The stream kind is Record, and its third component is left null.
        return new FlowIr.StreamIr("Record", outFields, null);
    }

    /** RDB(Diff) の結果列名。ロケールに連動 (en→"DiffType", zh→"差别种类", その他→"差分種別")。 */
    static String diffColumnName(String locale) {
        if (locale != null) {
            // The check is a lowercase prefix test, so "en_US" and "EN-gb" give the English name,
            // "zh-TW" gives the Chinese one, and "ja" or an empty string falls through to the
            // default.
            String lang = locale.toLowerCase();
            if (lang.startsWith("en")) {
                return "DiffType";
            }
            if (lang.startsWith("zh")) {
                return "\u5DEE\u522B\u79CD\u7C7B";
            }
        }
        return "\u5DEE\u5206\u7A2E\u5225";
    }

    // --- internals ---

    /**
     * role を Field(Input) の属性値に写す。有効でない role は null。
     * Diff role: compare(未指定=compare)→Compare / key→Key1 / update→Update。
     * その他: 未指定→false / key→true / RDBMerge の insert・update はそのまま。
     */
    private static String attrValue(String type, String role) {
        // Role matching is case-sensitive. For example, diff with a null role gives Compare, Put
        // with "insert" gives null, Merge with "insert" gives "insert", and any type with "Key"
        // gives null.
        boolean empty = StringUtil.isEmpty(role);
        if (TYPE_DIFF.equals(type)) {
            if (empty || "compare".equals(role)) {
                return "Compare";
            }
            if ("key".equals(role)) {
                return "Key1";
            }
            if ("update".equals(role)) {
                return "Update";
            }
            return null;
        } else {
            if (empty) {
                return "false";
            }
            if ("key".equals(role)) {
                return "true";
            }
            if (TYPE_MERGE.equals(type) && ("insert".equals(role) || "update".equals(role))) {
                return role;
            }
            return null;
        }
    }

    /**
     * The text is used only in the invalid-role error message. Put and any other non-Merge,
     * non-Diff type fall through to "key".
     */
    private static String allowedRoles(String type) {
        if (TYPE_MERGE.equals(type)) {
            return "key / insert / update";
        }
        if (TYPE_DIFF.equals(type)) {
            return "key / compare / update";
        }
        return "key";
    }

}
