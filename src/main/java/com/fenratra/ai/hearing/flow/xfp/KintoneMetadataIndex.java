/*
 * Stores kintone field metadata per connection name, app id and subtable name, so XFP builders can
 * look up read and write fields. addFields parses a JSON object holding readFields and writeFields
 * arrays into a ResolvedFields pair. resolve returns the pair for a key, and findReadField or
 * findWriteField search one list by exact name. Fields must be added before they can be resolved,
 * and a later add for the same key replaces the earlier pair.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.metadata.KintoneFieldMapper.FieldEntry;
import com.fenratra.ai.log.AiServiceLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class KintoneMetadataIndex {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(KintoneMetadataIndex.class);

    public record ResolvedFields(
        List<FieldEntry> readFields,
        List<FieldEntry> writeFields
    ) {}

    private record FieldsKey(
        String connectionName,
        String appId,
        String subtableName
    ) {

        /**
         * Normalises a null subtable to the empty string, so a lookup with null finds an entry
         * added with "" and the reverse.
         */
        FieldsKey {
            if (subtableName == null) {
                subtableName = "";
            }
        }
    }

    /**
     * Insertion-ordered map.
     */
    private final Map<FieldsKey, ResolvedFields> _fieldsByKey = new LinkedHashMap<>();

    public void addFields(String connectionName, String appId, String subtableName, JsonElement result) {
        // Missing connection or app id, or a result that is not a JSON object, is ignored without
        // logging.
        if (connectionName == null || appId == null || result == null || !result.isJsonObject()) {
            return;
        }
        FieldsResult parsed = parse(connectionName, appId, result);
        // Both arrays are required; when either is missing nothing is stored and any earlier pair
        // for the key remains.
        if (parsed == null || parsed._readFields == null || parsed._writeFields == null) {
            return;
        }
        _fieldsByKey.put(new FieldsKey(connectionName, appId, subtableName),
            new ResolvedFields(Arrays.asList(parsed._readFields), Arrays.asList(parsed._writeFields)));
    }

    private static FieldsResult parse(String connectionName, String appId, JsonElement result) {
        try {
            return JsonUtil.fromJson(result, FieldsResult.class);
        } catch (JsonSyntaxException e) {
            LOGGER.warnSystem("Failed to parse kintone metadata tool result", e,
                "connection", connectionName, "appId", appId);
            return null;
        }
    }

    public ResolvedFields resolve(String connectionName, String appId, String subtableName) {
        // Returns null for a null connection or app id, and for a key that was never added.
        if (connectionName == null || appId == null) {
            return null;
        }
        return _fieldsByKey.get(new FieldsKey(connectionName, appId, subtableName));
    }

    public FieldEntry findReadField(ResolvedFields resolved, String name) {
        return find(resolved != null ? resolved.readFields() : null, name);
    }

    public FieldEntry findWriteField(ResolvedFields resolved, String name) {
        return find(resolved != null ? resolved.writeFields() : null, name);
    }

    /**
     * Returns the first entry whose name matches exactly, or null when the list or name is null or
     * nothing matches.
     */
    private static FieldEntry find(List<FieldEntry> fields, String name) {
        if (fields == null || name == null) {
            return null;
        }
        for (FieldEntry f : fields) {
            if (f != null && name.equals(f.name())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Gson target whose private fields are bound to the "readFields" and "writeFields" JSON keys
     * through SerializedName.
     */
    private static final class FieldsResult {

        @SerializedName("readFields")
        private FieldEntry[] _readFields;

        @SerializedName("writeFields")
        private FieldEntry[] _writeFields;
    }
}
