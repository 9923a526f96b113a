/*
 * Turns metadata-provider JSON into small records: apps reads the "tables" array and fields reads
 * the "fields" array, and each element's "properties" map supplies id, name and type as text. The
 * type of each field is also translated by warpValueType into the text of a Value.Type, so the
 * caller gets both the source type and the type used for field definitions. Missing arrays, null
 * elements and missing properties are absorbed rather than raising errors.
 */
package com.fenratra.ai.hearing.metadata;

import com.google.gson.annotations.SerializedName;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.value.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kintone MetadataProvider の JSON 出力を、{@link KintoneMetadataTool} が LLM に返す
 * コンパクトなリストへ整形する。
 */
public final class KintoneFieldMapper {

    private KintoneFieldMapper() {
    }

    /** listKintoneApps の 1 件分。 */
    public record AppEntry(String id, String name) {
    }

    /** getKintoneFields の 1 件分。 */
    public record FieldEntry(String name, String kintoneType, String warpType) {
    }

    // null の要素は読み飛ばす。
    public static List<AppEntry> apps(String tableListJson) {
        List<AppEntry> ret = new ArrayList<>();
        // If parsing gives null or the "tables" array is absent, the empty list is returned.
        TableList list = JsonUtil.fromJson(tableListJson, TableList.class);
        if (list == null || list._tables == null) {
            return ret;
        }
        for (Entry e : list._tables) {
            if (e == null) {
                continue;
            }
            // Both values go through prop, so id or name is null in the AppEntry when that
            // property is missing, and a non-text value becomes its toString form.
            ret.add(new AppEntry(prop(e, KEY_ID), prop(e, KEY_NAME)));
        }
        return ret;
    }

    /** null の要素と name の無い要素は読み飛ばす。 */
    public static List<FieldEntry> fields(String fieldListJson) {
        List<FieldEntry> ret = new ArrayList<>();
        FieldList list = JsonUtil.fromJson(fieldListJson, FieldList.class);
        if (list == null || list._fields == null) {
            return ret;
        }
        for (Entry e : list._fields) {
            if (e == null) {
                continue;
            }
            String name = prop(e, KEY_NAME);
            String type = prop(e, KEY_TYPE);
            // Only a missing name drops the entry; a missing type is kept and maps to STRING in
            // warpValueType.
            if (name == null) {
                continue;
            }
            ret.add(new FieldEntry(name, type, warpType(type)));
        }
        return ret;
    }

    /**
     * kintone の型名を、対応する {@link Value.Type} の文字列表現に変換する。
     */
    static String warpType(String kintoneType) {
        // Example: "NUMBER" gives the text of Value.TYPE_DECIMAL, while null or "CHECK_BOX" gives
        // that of Value.TYPE_STRING.
        return warpValueType(kintoneType).toString();
    }

    private static Value.Type warpValueType(String kintoneType) {
        if (kintoneType == null) {
            return Value.TYPE_STRING;
        }
        return switch (kintoneType) {
            // kintone の日付・日時型は DATETIME に対応づける。
            case TYPE_DATE, TYPE_DATETIME, TYPE_CREATED_TIME, TYPE_UPDATED_TIME -> Value.TYPE_DATETIME;
            // The __ID__ and __REVISION__ types map to integer.
            case TYPE_ID, TYPE_REVISION -> Value.TYPE_INTEGER;
            case TYPE_NUMBER -> Value.TYPE_DECIMAL;
            // それ以外はデフォルトで String とする。
            default -> Value.TYPE_STRING;
        };
    }

    /**
     * Returns null when the entry has no properties map or lacks the key; any present value is
     * converted with toString.
     */
    private static String prop(Entry e, String key) {
        if (e._properties == null) {
            return null;
        }
        Object v = e._properties.get(key);
        return v != null ? v.toString() : null;
    }

    private static final String TYPE_DATE = "DATE";
    private static final String TYPE_DATETIME = "DATETIME";
    private static final String TYPE_CREATED_TIME = "CREATED_TIME";
    private static final String TYPE_UPDATED_TIME = "UPDATED_TIME";
    private static final String TYPE_ID = "__ID__";
    private static final String TYPE_REVISION = "__REVISION__";
    private static final String TYPE_NUMBER = "NUMBER";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";

    private static final class TableList {

        @SerializedName("tables")
        private List<Entry> _tables;
    }

    private static final class FieldList {

        @SerializedName("fields")
        private List<Entry> _fields;
    }

    private static final class Entry {

        @SerializedName("properties")
        private Map<String, Object> _properties;
    }
}
