/*
 * Runs whole hearing conversations through the orchestrator that HearingFeature.INSTANCE.build
 * creates, with a lambda client in place of the AI proxy. The lambda records each request as JSON
 * and answers from a queue of scripted replies. The first test goes from a form question to a
 * generated flow, one repair round and session end. The second covers a declined generation and
 * one whose output never parses. Assertions read requests counted back from the latest, so the
 * scripted replies must match exactly the number of requests each turn makes.
 */
package com.fenratra.ai.hearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.hearing.dto.HearingRequest;
import com.fenratra.ai.hearing.dto.HearingResponse;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Hearing turns through HearingFeature.build, with a scripted model in place of the AI proxy. */
class HearingFlowTest {

	/**
	 * The %s is the first component's type, so one reply can use the unknown type CSVReader and
	 * the next the catalog type CSV(Get) in an otherwise identical flow.
	 */
	private static final String FLOW = """
			{"explanation": "CSV を orders に登録する", "components": [
			  {"name": "csv", "type": "%s", "properties": [{"name": "FilePath", "value": "data/orders.csv"}],
			   "output": {"format": "CSV", "fields": [{"name": "code"}, {"name": "qty", "type": "Integer"}]}},
			  {"name": "map", "type": "Mapper2", "mapper": {"mappings": [
			    {"source": {"component": "csv", "field": "code"}, "target": {"field": "id"}},
			    {"source": {"component": "csv", "field": "qty"}, "target": {"field": "amount", "type": "Integer"}}]}},
			  {"name": "put", "type": "RDB(Put)", "properties": [{"name": "Table", "value": "orders"}],
			   "input": {"format": "Record", "fields": [{"name": "id", "role": "key"}, {"name": "amount", "type": "Integer"}]}}],
			 "links": [{"from": "csv", "to": "map"}, {"from": "map", "to": "put"}]}""";
	/**
	 * The tool input the hearing model sends with each scripted generateFlow call.
	 */
	private static final String ACK = "{\"ack\": \"承認済み\"}";

	private final Deque<AiProxyChatResponse> _replies = new ArrayDeque<>();
	private final List<String> _requests = new ArrayList<>();
	/**
	 * The home path is relative to the working directory.
	 */
	private final User _user = new User("admin", "stubs/home/users/admin");
	private final HearingOrchestrator _hearing;

	HearingFlowTest() throws Exception {
		// The client lambda logs every request before answering. An empty queue raises
		// AI_TEMPORARY, so a turn that makes more requests than scripted ends in an error response
		// instead of a queue exception.
		_hearing = HearingFeature.INSTANCE.build(new AiRuntime(new AiConfigProperties(), (req, ctx) -> {
			_requests.add(JsonUtil.toJsonString(req));
			if (_replies.isEmpty()) throw new AiException(AiErrorCode.AI_TEMPORARY, "no scripted reply left");
			return _replies.poll();
		}, 10));
	}

	private void text(String text) {
		_replies.add(new AiProxyChatResponse("m", "message", "assistant", "model", List.of(AiProxyContentBlock.text(text)),
				"end_turn", null, null, null));
	}

	private void tool(String name, String input) {
		// The id joins the queue size and request count, giving each scripted call in a test its
		// own id; the first call in a fresh test gets "tu00".
		_replies.add(new AiProxyChatResponse("m", "message", "assistant", "model",
				List.of(AiProxyContentBlock.toolUse("tu" + _replies.size() + _requests.size(), name, JsonParser.parseString(input).getAsJsonObject())),
				"tool_use", null, null, null));
	}

	/**
	 * A null session id starts a new session; later turns pass the id from an earlier response.
	 */
	private HearingResponse turn(String sessionId, String message) throws AiException {
		return _hearing.process(new HearingRequest(sessionId, message, "ja"), _user);
	}

	/**
	 * fromEnd 1 is the latest request, 2 the one before it, and so on.
	 */
	private String request(int fromEnd) {
		return _requests.get(_requests.size() - fromEnd);
	}

	@Test
	void formThenFlowAfterOneRepairThenSessionEnds() throws Exception {
		text("{\"message\": \"登録先はどれですか\", \"form\": {\"kind\": \"choice\", \"choiceOptions\": [\"orders\", \"customers\"], \"multi\": false}}");
		HearingResponse form = turn(null, "CSV を DB に登録したい");
		assertEquals("FORM", form.type());
		assertEquals(List.of("orders", "customers"), form.form().choiceOptions());

		// The second turn makes four requests: the hearing model asks for a catalog file, then
		// calls generateFlow. The generation model answers with the unknown type and is asked once
		// to repair it.
		tool("readCatalogFile", "{\"relativePath\": \"components/database.md\"}");
		tool("generateFlow", ACK);
		text("{\"success\": true, \"flow\": " + FLOW.formatted("CSVReader") + "}");
		text("{\"success\": true, \"flow\": " + FLOW.formatted("CSV(Get)") + "}");
		HearingResponse flow = turn(form.sessionId(), "orders");
		assertEquals("FLOW_GENERATED", flow.type());
		String xml = flow.flowXml();
		assertTrue(xml.startsWith("<fe:Flow"), xml);
		assertTrue(xml.contains("name=\"csv\" type=\"CSV(Get)\""), xml);
		assertTrue(xml.contains("table=\"SD/SD:csv/SD:F/qty\""), xml);
		// id has no type in the flow, so the key row comes out as String.
		assertTrue(xml.contains("<fe:Row Key=\"true\" Name=\"id\" Type=\"String\"/>"), xml);
		assertTrue(xml.contains("<fe:Input name=\"map\"/>\n        <fe:Output name=\"put\"/>"), xml);
		// The catalog file went back to the hearing model; the generation prompt got the catalog; the
		// repair round named the type that is not in it.
		assertTrue(request(3).contains("type: `RDB(Put)`"));
		// The generation prompt was built with the catalog and no unfilled {structureContent}
		// placeholder remains.
		assertTrue(request(2).contains("components/mapper.md") && !request(2).contains("{structureContent}"));
		assertTrue(request(1).contains("unknown component type 'CSVReader' (use a type listed in the catalog)"));

		_hearing.end(form.sessionId());
		// Once ended, the session id is unknown, so the next turn reports SESSION_TIMEOUT instead
		// of continuing.
		assertEquals("SESSION_TIMEOUT", turn(form.sessionId(), "続き").errorCode());
	}

	@Test
	void failedGenerationsReturnToTheHearing() throws Exception {
		// A decline, then a second generateFlow in the same turn that never reaches the generation model.
		tool("generateFlow", ACK);
		text("{\"success\": false, \"reason\": \"書き先が決まっていない\"}");
		tool("generateFlow", ACK);
		text("{\"message\": \"書き先を教えてください\"}");
		HearingResponse declined = turn(null, "作って");
		assertEquals("MESSAGE", declined.type());
		assertTrue(declined.flowGenerationFailed());
		// The second generateFlow is refused without a generation request, so the turn takes only
		// four requests: hearing, generation, hearing and hearing.
		assertEquals(4, _requests.size());
		// The last hearing request carries both the decline reason and the note that generation
		// was already tried this turn.
		assertTrue(request(1).contains("[System] Flow generation was not possible. Reason: 書き先が決まっていない"));
		assertTrue(request(1).contains("Already attempted generation in this hearing turn"));

		// Output that never parses: the generation gives up after its retries.
		tool("generateFlow", ACK);
		// The three unparseable texts are the first attempt and its two retries. The last scripted
		// text is the hearing model's reply after the failure is reported back.
		text("フローです");
		text("フローです");
		text("フローです");
		text("{\"message\": \"作れませんでした\"}");
		HearingResponse unparsed = turn(declined.sessionId(), "orders へ");
		assertTrue(unparsed.flowGenerationFailed());
		// The parse failure reaches the hearing model as the reason for the failed generation.
		assertTrue(request(1).contains("Reason: generation failed: AI output could not be parsed"));
	}
}
