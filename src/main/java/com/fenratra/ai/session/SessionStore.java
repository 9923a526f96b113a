/*
 * Keeps sessions in memory under random UUID ids and drops any session idle longer than thirty
 * minutes. Expiry happens lazily when get meets a stale entry and eagerly in a daemon sweeper
 * thread every five minutes; both paths use a conditional remove before calling the optional
 * onExpired callback. get refreshes the last-access time on each successful lookup, while create
 * only stamps it once. close stops the sweeper but leaves stored sessions in the map.
 */
package com.fenratra.ai.session;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public class SessionStore implements AutoCloseable, AiSessionStore {

    private static final long TIMEOUT_MS = 30 * 60 * 1000L;
    private static final long SWEEP_INTERVAL_MS = 5 * 60 * 1000L;

    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService _sweeper;
    private final Consumer<String> _onExpired;
    private final LongSupplier _now;

    public SessionStore() {
        this(null);
    }

    public SessionStore(Consumer<String> onExpired) {
        this(onExpired, System::currentTimeMillis);
    }

    /**
     * Every timeout check reads the injected LongSupplier clock; the first sweep runs one interval
     * after construction and then every five minutes.
     */
    SessionStore(Consumer<String> onExpired, LongSupplier now) {
        _onExpired = onExpired;
        _now = now;
        _sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ai-session-sweeper");
            t.setDaemon(true);
            return t;
        });
        _sweeper.scheduleAtFixedRate(this::sweepExpired, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public Session create() {
        Session s = new Session(_now.getAsLong());
        _sessions.put(s.getId(), s);
        return s;
    }

    @Override
    public Session get(String id) {
        if (id == null)
            return null;
        Session s = _sessions.get(id);
        if (s == null)
            return null;

        long now = _now.getAsLong();
        // Strict comparison: with last access at 0, a clock of 1,800,000 still returns the session
        // and 1,800,001 expires it.
        if (now - s.getLastAccessTime() > TIMEOUT_MS) {
            if (_sessions.remove(id, s))
                notifyExpired(id);
            return null;
        }
        s.touch(now);
        return s;
    }

    @Override
    public void remove(String id) {
        // Explicit removal never invokes the expiry callback.
        if (id != null)
            _sessions.remove(id);
    }

    private void sweepExpired() {
        long now = _now.getAsLong();
        // The callback runs on the sweeper thread, only when this thread removed the entry, so a
        // session that get expires at the same moment is reported once.
        _sessions.forEach((id, s) -> {
            if (now - s.getLastAccessTime() > TIMEOUT_MS && _sessions.remove(id, s))
                notifyExpired(id);
        });
    }

    private void notifyExpired(String id) {
        if (_onExpired != null) {
            _onExpired.accept(id);
        }
    }

    @Override
    public void close() {
        _sweeper.shutdownNow();
    }

    public static class Session {
        private final String _id = UUID.randomUUID().toString();
        private final List<Message> _messages = new CopyOnWriteArrayList<>();
        private final SessionAttributes _attributes = new SessionAttributes();
        /**
         * volatile so a touch on a request thread is seen by the sweeper thread's timeout check.
         */
        private volatile long _lastAccessTime;

        Session(long now) {
            _lastAccessTime = now;
        }

        public String getId() {
            return _id;
        }

        public List<Message> getMessages() {
            return _messages;
        }

        public SessionAttributes getAttributes() {
            return _attributes;
        }

        public long getLastAccessTime() {
            return _lastAccessTime;
        }

        void touch(long now) {
            _lastAccessTime = now;
        }
    }
}
