/*
 * Tests the metadata tools PlatioMetadataTool and GoogleSheetsMetadataTool, plus a hearing flow
 * that relies on them, against a local HTTP server started by StandinServer over stubs/home/data.
 * setUp writes conf/connections.json under a temporary home and points three system properties at
 * that home and at the server, so the tools read connections and reach the server through them.
 * Every direct tool call goes through call, which runs the shared registry with a fresh context.
 * The last test drives HearingOrchestrator with a queue of scripted AI replies, so the tools run
 * as tool_use turns inside a hearing session.
 */
package com.fenratra.ai.hearing.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.hearing.HearingFeature;
import com.fenratra.ai.hearing.HearingOrchestrator;
import com.fenratra.ai.hearing.dto.HearingRequest;
import com.fenratra.ai.hearing.dto.HearingResponse;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** The Platio and Google tools as HearingService registers them, against the stand-in server over the sample data. */
class PlatioGoogleToolsTest {
	/**
	 * Temporary home for the whole class, used as fenratra.home; setUp creates
	 * conf/connections.json inside it.
	 */
	@TempDir
	static Path home;
	/**
	 * Started once in setUp and stopped in tearDown, so all tests share one port.
	 */
	static HttpServer server;
	/**
	 * Parallel to saved by index: saved[i] holds the value PROPS[i] had before setUp, or null if
	 * it was unset.
	 */
	static final String[] PROPS = {"fenratra.home", "ai.google.drive.files.url", "ai.google.scripts.run.url"};
	static final String[] saved = new String[PROPS.length];
	/**
	 * One registry shared by all tests; it holds no per-call state because call builds a new
	 * HearingContext each time.
	 */
	static final ToolRegistry<HearingContext> TOOLS = new ToolRegistry<HearingContext>()
			.register(new PlatioMetadataTool()).register(new GoogleSheetsMetadataTool());
	static final User ADMIN = new User("admin", "users/admin");

	@BeforeAll
	static void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; the data directory is resolved against the working
		// directory.
		server = StandinServer.start(0, new File("stubs/home/data"));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Template with three %s slots: connection name, application id in the URL path and secret
		// token; the trailing comma lets entries be concatenated inside the JSON array.
		String platio = "{\"type\":\"PlatioConnection\",\"name\":\"%s\",\"properties\":{\"applicationBaseUrl\":\""
				+ base + "/platio/v1/%s\",\"tokenId\":\"tk-inspect\",\"secretToken\":\"%s\"}},";
		Files.createDirectories(home.resolve("conf"));
		// Four connections, a good one and a *_badtoken one of each kind;
		// badTokensAndScriptErrorsAreErrors uses the *_badtoken entries to get auth errors.
		Files.writeString(home.resolve("conf/connections.json"), "[" + platio.formatted("platio", "pinspect01", "s3cret-inspect")
				+ platio.formatted("platio_badtoken", "pinspect01", "wrong")
				+ "{\"type\":\"GoogleSheetsConnection\",\"name\":\"google\",\"properties\":{"
				+ "\"deployedID\":\"AKfycb-sample-deployment\",\"accessToken\":\"ya29.sample-access-token\"}},"
				+ "{\"type\":\"GoogleSheetsConnection\",\"name\":\"google_badtoken\",\"properties\":{"
				+ "\"deployedID\":\"AKfycb-sample-deployment\",\"accessToken\":\"expired\"}}]");
		// Aligned with PROPS by index: the home path, then the Drive files URL and the script run
		// URL on the local server.
		String[] values = {home.toString(), base + "/google/drive/v3/files", base + "/google/script/v1/scripts/"};
		// System.setProperty returns the previous value, which tearDown uses to restore the
		// property.
		for (int i = 0; i < PROPS.length; i++) saved[i] = System.setProperty(PROPS[i], values[i]);
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		for (int i = 0; i < PROPS.length; i++) {
			// A property that was unset before is cleared, not set to null, which
			// System.setProperty would reject.
			if (saved[i] == null) System.clearProperty(PROPS[i]);
			else System.setProperty(PROPS[i], saved[i]);
		}
	}

	/**
	 * Parses args as a JSON object and returns the entry content; tool failures come back in that
	 * content as {"error":...} JSON, which the error test compares, not as exceptions.
	 */
	static String call(String tool, String args) {
		HearingContext ctx = new HearingContext(ADMIN, List.of(), List.of(), "s1", new SessionAttributes());
		return TOOLS.invoke(tool, JsonParser.parseString(args).getAsJsonObject(), ctx).entryContent();
	}

	@Test
	void platioToolsListCollectionsAndExpandFields() {
		// The collection list carries only id and name for each collection.
		assertEquals("[{\"id\":\"ckiroku01\",\"name\":\"点検記録\"},{\"id\":\"csetsubi01\",\"name\":\"設備\"}]",
				call("listPlatioCollections", "{\"connectionName\":\"platio\",\"ownerType\":\"system\"}"));
		// The collection is given by its name here and by its id at the last call of this test;
		// both resolve.
		String fields = call("getPlatioFields", "{\"connectionName\":\"platio\",\"ownerType\":\"system\",\"collection\":\"点検記録\"}");
		assertTrue(fields.startsWith("[{\"id\":\"k01\",\"name\":\"点検番号\",\"platioType\":\"String\",\"warpType\":\"String\","
				+ "\"sortable\":true,\"searchable\":true,\"unique\":true},"), fields);
		// A compound field (k08) is expanded into subfields named "parent sub", each carrying
		// dataName and parentId; Location.latitude maps to Decimal and is neither sortable,
		// searchable nor unique.
		assertTrue(fields.contains("{\"name\":\"場所 latitude\",\"dataName\":\"latitude\",\"parentId\":\"k08\","
				+ "\"platioType\":\"Location.latitude\",\"warpType\":\"Decimal\",\"sortable\":false,\"searchable\":false,\"unique\":false}"), fields);
		assertTrue(fields.contains("\"name\":\"詳細 交換部品\",\"dataName\":\"交換部品\",\"parentId\":\"k09\""), fields);
		assertEquals("[{\"id\":\"s01\",\"name\":\"設備名\",\"platioType\":\"String\",\"warpType\":\"String\",\"sortable\":true,\"searchable\":true,\"unique\":true},"
				+ "{\"id\":\"s02\",\"name\":\"設置場所\",\"platioType\":\"String\",\"warpType\":\"String\",\"sortable\":false,\"searchable\":true,\"unique\":false},"
				+ "{\"id\":\"s03\",\"name\":\"導入日\",\"platioType\":\"DateTime\",\"warpType\":\"DateTime\",\"sortable\":true,\"searchable\":false,\"unique\":false}]",
				call("getPlatioFields", "{\"connectionName\":\"platio\",\"ownerType\":\"system\",\"collection\":\"csetsubi01\"}"));
	}

	/**
	 * Collects the id of each element of a JSON array in order; the input must be a JSON array of
	 * objects.
	 */
	static List<String> ids(String files) {
		List<String> ids = new ArrayList<>();
		JsonParser.parseString(files).getAsJsonArray().forEach(f -> ids.add(f.getAsJsonObject().get("id").getAsString()));
		return ids;
	}

	@Test
	void googleToolsListDriveFilesAndReadSheetColumns() {
		// Left without its closing brace so each call can append more arguments before closing it.
		String google = "{\"connectionName\":\"google\",\"ownerType\":\"system\"";
		// My Drive's top comes in two pages.
		String root = call("listGoogleDriveFiles", google + "}");
		assertEquals(List.of("fld-sales", "fld-archive", "ss-customers"), ids(root));
		assertTrue(root.contains("{\"id\":\"ss-customers\",\"name\":\"顧客マスタ\",\"mimeType\":\"application/vnd.google-apps.spreadsheet\","
				+ "\"parents\":[\"root\"],\"modifiedTime\":\"2025-02-10T01:30:00.000Z\"}"), root);
		// With folderId only that folder's children are listed.
		assertEquals(List.of("ss-orders", "txt-orders-memo"), ids(call("listGoogleDriveFiles", google + ",\"folderId\":\"fld-sales\"}")));
		// A name search crosses folders and leaves out the trashed file and the text file.
		assertEquals(List.of("ss-orders", "ss-orders-2024"),
				ids(call("listGoogleDriveFiles", google + ",\"kinds\":[\"spreadsheet\"],\"nameContains\":\"受注\"}")));

		// Each column gets its letter and an inferred warpType; startRow and endRow give the data
		// rows the tool reports.
		assertEquals("{\"spreadsheetId\":\"ss-orders\",\"sheetName\":\"受注\",\"startRow\":2,\"endRow\":4,\"columns\":["
				+ "{\"name\":\"受注番号\",\"column\":\"A\",\"warpType\":\"String\"},{\"name\":\"受注日\",\"column\":\"B\",\"warpType\":\"DateTime\"},"
				+ "{\"name\":\"顧客名\",\"column\":\"C\",\"warpType\":\"String\"},{\"name\":\"金額\",\"column\":\"D\",\"warpType\":\"Decimal\"},"
				+ "{\"name\":\"出荷済\",\"column\":\"E\",\"warpType\":\"Boolean\"}]}",
				call("getGoogleSheetColumns", google + ",\"spreadsheetId\":\"ss-orders\",\"sheetName\":\"受注\"}"));
		// startColumn is given in lower case ("b") and is still accepted; the column letters start
		// at B.
		assertEquals("{\"spreadsheetId\":\"ss-orders\",\"sheetName\":\"集計\",\"startRow\":2,\"endRow\":2,\"columns\":["
				+ "{\"name\":\"月\",\"column\":\"B\",\"warpType\":\"String\"},{\"name\":\"件数\",\"column\":\"C\",\"warpType\":\"Decimal\"},"
				+ "{\"name\":\"合計\",\"column\":\"D\",\"warpType\":\"Decimal\"}]}",
				call("getGoogleSheetColumns", google + ",\"spreadsheetId\":\"ss-orders\",\"sheetName\":\"集計\",\"startColumn\":\"b\"}"));
	}

	@Test
	void badTokensAndScriptErrorsAreErrors() {
		// A rejected Platio token surfaces only as the HTTP status.
		assertEquals("{\"error\":\"Platio metadata API returned HTTP 401\"}",
				call("listPlatioCollections", "{\"connectionName\":\"platio_badtoken\",\"ownerType\":\"system\"}"));
		// A Google error body is reported with its status and message.
		assertEquals("{\"error\":\"Google API error (UNAUTHENTICATED): Request had invalid authentication credentials.\"}",
				call("listGoogleDriveFiles", "{\"connectionName\":\"google_badtoken\",\"ownerType\":\"system\"}"));
		// An exception thrown inside Apps Script is passed through with its message.
		assertEquals("{\"error\":\"Apps Script error: Exception: sheet not found: 売上\"}", call("getGoogleSheetColumns",
				"{\"connectionName\":\"google\",\"ownerType\":\"system\",\"spreadsheetId\":\"ss-orders\",\"sheetName\":\"売上\"}"));
	}

	@Test
	void platioFlowWithUnknownFieldsIsAValidationErrorThenEnriched() throws Exception {
		// Scripted replies are served first in, first out; requests keeps each request serialized
		// to JSON so the test can search the text of the last one.
		Deque<AiProxyChatResponse> replies = new ArrayDeque<>();
		List<String> requests = new ArrayList<>();
		// When the queue runs dry the fake throws AI_TEMPORARY, so an extra AI call shows up as a
		// failure rather than hanging.
		HearingOrchestrator hearing = HearingFeature.INSTANCE.build(new AiRuntime(new AiConfigProperties(), (req, ctx) -> {
			requests.add(JsonUtil.toJsonString(req));
			if (replies.isEmpty()) throw new AiException(AiErrorCode.AI_TEMPORARY, "no scripted reply left");
			return replies.poll();
		}, 10));
		String conn = "{\"connectionName\":\"platio\",\"ownerType\":\"system\"";
		// The %s slot is the name of the second output field, so one template yields both the
		// invalid and the valid flow.
		String flow = "{\"success\":true,\"flow\":{\"components\":[{\"name\":\"get\",\"type\":\"PlatioGet\",\"properties\":["
				+ "{\"name\":\"Connection\",\"value\":\"platio\"},{\"name\":\"Collection\",\"value\":\"点検記録\"}],"
				+ "\"output\":{\"format\":\"Record\",\"fields\":[{\"name\":\"点検番号\"},{\"name\":\"%s\"}]}}]}}";
		// Both metadata tools are requested in one tool_use turn.
		replies.add(reply(AiProxyContentBlock.toolUse("t1", "listPlatioCollections", JsonParser.parseString(conn + "}").getAsJsonObject()),
				AiProxyContentBlock.toolUse("t2", "getPlatioFields", JsonParser.parseString(conn + ",\"collection\":\"点検記録\"}").getAsJsonObject())));
		replies.add(reply(AiProxyContentBlock.toolUse("t3", "generateFlow", JsonParser.parseString("{\"ack\":\"承認\"}").getAsJsonObject())));
		// The same invalid flow is queued three times so every generation attempt made in this
		// turn gets a flow that fails validation.
		for (int i = 0; i < 3; i++) replies.add(reply(AiProxyContentBlock.text(flow.formatted("点検者名"))));
		replies.add(reply(AiProxyContentBlock.text("{\"message\":\"点検者名という列はありません\"}")));
		HearingResponse failed = hearing.process(new HearingRequest(null, "点検記録を読みたい", "ja"), ADMIN);
		assertTrue(failed.flowGenerationFailed());
		// The validation message, naming the component, field and collection, is sent to the AI in
		// the last request.
		assertTrue(requests.get(requests.size() - 1).contains("Reason: Flow validation failed: component 'get': "
				+ "field '点検者名' not found in collection '点検記録' metadata"), requests.get(requests.size() - 1));

		replies.add(reply(AiProxyContentBlock.toolUse("t4", "generateFlow", JsonParser.parseString("{\"ack\":\"承認\"}").getAsJsonObject())));
		replies.add(reply(AiProxyContentBlock.text(flow.formatted("場所 latitude"))));
		// Passing the failed turn's sessionId continues the same hearing session instead of
		// starting a new one.
		HearingResponse generated = hearing.process(new HearingRequest(failed.sessionId(), "場所の緯度で", "ja"), ADMIN);
		assertEquals("FLOW_GENERATED", generated.type());
		String xml = generated.flowXml();
		// The collection name from the flow is written as its id in the XML, and the field gains
		// DataName, ParentId, PlatioType and Type from the metadata.
		assertTrue(xml.contains("<fe:Property name=\"Collection\">ckiroku01</fe:Property>"), xml);
		assertTrue(xml.contains("<fe:Row DataName=\"latitude\" Get=\"true\" Name=\"場所 latitude\" ParentId=\"k08\" PlatioType=\"Location.latitude\" Type=\"Decimal\"/>"), xml);
		assertTrue(xml.contains("<fe:Field name=\"場所 latitude\" type=\"Decimal\"/>"), xml);
	}

	/**
	 * Sets stop_reason to tool_use when the first block is a tool_use and to end_turn otherwise;
	 * at least one block is required.
	 */
	static AiProxyChatResponse reply(AiProxyContentBlock... content) {
		boolean tools = content[0].type().equals("tool_use");
		return new AiProxyChatResponse("m", "message", "assistant", "model", List.of(content), tools ? "tool_use" : "end_turn", null, null, null);
	}
}
