/*
 * Tests FaqIndex over a real HTTP source, HttpFaqIndexSource reading faq.json from a local
 * StandinServer. The fetch function wraps the HTTP source and records each FetchResult, and
 * currentTimeMillis is overridden with a clock the test moves forward. The first search loads the
 * index and ranks the entries; after the clock moves 61 minutes, the next search revalidates with
 * the earlier etag and gets a not-modified answer that reuses the cached entries.
 */
package com.fenratra.ai.qa.faq;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import standin.StandinServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The FAQ index over HTTP from the stand-in server, serving the shipped stubs/home/data/faq.json. */
class FaqIndexTest {
	@Test
	void searchRanksTheMatchingEntryFirstAndRevalidatesWith304FromTheCache() throws Exception {
		HttpServer server = StandinServer.start(0, new File("stubs/home/data"));
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/faq/faq.json";
			HttpFaqIndexSource http = new HttpFaqIndexSource(url);
			List<FaqIndexSource.FetchResult> fetched = new ArrayList<>();
			// One-element array so the anonymous subclass can read a clock the test changes.
			long[] now = {1};
			FaqIndex index = new FaqIndex(etag -> {
				FaqIndexSource.FetchResult r = http.fetch(etag);
				fetched.add(r);
				return r;
			}, url) {
				@Override
				long currentTimeMillis() {
					return now[0];
				}
			};

			// F004 shares "エラー" with F003, but F003 matches the query best.
			List<FaqEntry> hits = index.search("一意制約 エラー", 3);
			assertEquals(List.of("F003", "F004"), hits.stream().map(FaqEntry::faqId).toList());

			// Moves the clock forward 61 minutes so the next search fetches again rather than
			// using the cached copy untouched.
			now[0] += 61 * 60 * 1000L;
			assertEquals("F004", index.search("Excel メモリ不足", 3).get(0).faqId());
			// One full load plus one revalidation; the second result is not-modified and has the
			// same etag.
			assertEquals(2, fetched.size());
			assertFalse(fetched.get(0).notModified());
			assertTrue(fetched.get(1).notModified());
			assertEquals(fetched.get(0).etag(), fetched.get(1).etag());
		} finally {
			server.stop(0);
		}
	}
}
