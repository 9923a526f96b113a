package com.fenratra.ai.session;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class SessionStoreTest {

	private static final long TIMEOUT = 30 * 60 * 1000L;

	@Test
	void sessionExpiresAfterThirtyIdleMinutes() {
		AtomicLong now = new AtomicLong(1_000);
		List<String> expired = new ArrayList<>();
		try (SessionStore store = new SessionStore(expired::add, now::get)) {
			SessionStore.Session s = store.create();
			// Exactly the timeout is still valid, and a successful get restarts the idle time.
			now.addAndGet(TIMEOUT);
			assertSame(s, store.get(s.getId()));
			now.addAndGet(TIMEOUT);
			assertSame(s, store.get(s.getId()));
			now.addAndGet(TIMEOUT + 1);
			assertNull(store.get(s.getId()));
			assertEquals(List.of(s.getId()), expired);
			// Gone for good, and the expiry is reported once.
			assertNull(store.get(s.getId()));
			assertEquals(1, expired.size());

			SessionStore.Session r = store.create();
			store.remove(r.getId());
			assertNull(store.get(r.getId()));
			assertEquals(1, expired.size());
		}
	}
}
