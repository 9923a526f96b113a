/*
 * Stores one app JSON string for each connection name and owner type within a session, reached
 * through ATTRIBUTE_KEY and held in a concurrent map.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.session.SessionAttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * セッションスコープに束ねる、Platio アプリ情報の JSON のキャッシュ。
 *
 * <p>キーは {@code (connectionName, ownerType)}。
 */
public class PlatioAppCache {

    public static final SessionAttributeKey<PlatioAppCache> ATTRIBUTE_KEY =
            new SessionAttributeKey<>("platio.appCache", PlatioAppCache.class);

    private final Map<Key, String> _appJsonByConnection = new ConcurrentHashMap<>();

    public String get(Key key) {
        return _appJsonByConnection.get(key);
    }

    public void put(Key key, String appJson) {
        _appJsonByConnection.put(key, appJson);
    }

    public record Key(String connectionName, String ownerType) {
        /**
         * A null ownerType becomes "", so keys built with null and with an empty string find the
         * same entry; connectionName is kept as given.
         */
        public Key {
            if (ownerType == null) ownerType = "";
        }
    }
}
