/*
 * Holds the kintone field types treated as read-only system fields; isReadOnlyType checks
 * membership and returns false for null.
 */
package com.fenratra.ai.hearing.flow.xfp;

import java.util.Set;

final class KintoneSystemFields {

    private static final Set<String> READ_ONLY_TYPES = Set.of(
        "RECORD_NUMBER", "CREATOR", "CREATED_TIME",
        "MODIFIER", "UPDATED_TIME",
        "__ID__", "__REVISION__"
    );

    private KintoneSystemFields() {
    }

    static boolean isReadOnlyType(String kintoneType) {
        return kintoneType != null && READ_ONLY_TYPES.contains(kintoneType);
    }
}
