/*
 * Keeps result JSON strings for one session in a concurrent map, keyed by connection, owner type,
 * app and subtable, so a repeated metadata lookup can return the stored string.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.session.SessionAttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KintoneAppCache {

    public static final SessionAttributeKey<KintoneAppCache> ATTRIBUTE_KEY =
            new SessionAttributeKey<>("kintone.appCache", KintoneAppCache.class);

    private final Map<Key, String> _resultJsonByKey = new ConcurrentHashMap<>();

    public String get(Key key) {
        return _resultJsonByKey.get(key);
    }

    public void put(Key key, String resultJson) {
        _resultJsonByKey.put(key, resultJson);
    }

    public record Key(String connectionName, String ownerType, String appId, String subtableName) {
        /**
         * Null parts become empty strings, so (conn, null, null, null) equals (conn, "", "", "");
         * connectionName is kept as given.
         */
        public Key {
            if (ownerType == null) ownerType = "";
            if (appId == null) appId = "";
            if (subtableName == null) subtableName = "";
        }
    }
}
