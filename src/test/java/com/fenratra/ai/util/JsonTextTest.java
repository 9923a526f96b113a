package com.fenratra.ai.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JsonTextTest {

	@Test
	void extractsTheFirstObjectCarryingTheKey() {
		String obj = "{\"success\":true,\"xml\":\"<a>{\\\"}\\\"}</a>\",\"n\":{\"k\":1}}";
		assertEquals(obj, JsonText.extractJsonObject("Here it is:\n```json\n" + obj + "\n```\nDone.", "success"));
		// Objects without the key are passed over; a string value equal to the key does not count.
		assertEquals("{\"message\":\"b\"}",
				JsonText.extractJsonObject("{\"note\":{\"x\":\"message\"}} then {\"message\":\"b\"}", "message"));
		// No match: the trimmed text, so that the caller's parse fails and it retries.
		assertEquals("no json {here", JsonText.extractJsonObject("  no json {here \n", "message"));
		assertNull(JsonText.extractJsonObject(null, "message"));
	}
}
