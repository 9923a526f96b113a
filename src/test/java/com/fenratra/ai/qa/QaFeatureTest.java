/*
 * Tests the Q&A job that QaFeature.build assembles, with a scripted AI client and a FAQ index
 * served by StandinServer. The class setup writes conf/aiconfig.properties under a temporary
 * fenratra.home with the FAQ URL pointed at that server. Each test then queues AI replies, calls
 * QaOrchestrator.process and checks the answer, the references resolved from the cited block, and
 * the requests the orchestrator sent. The help pages come from webapps/help, so the class is
 * skipped unless the working directory contains it.
 */
package com.fenratra.ai.qa;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.proxy.AiProxyChatRequest;
import com.fenratra.ai.proxy.AiProxyChatResponse;
import com.fenratra.ai.proxy.AiProxyContentBlock;
import com.fenratra.ai.proxy.AiProxyMessage;
import com.fenratra.ai.qa.dto.QaReference;
import com.fenratra.ai.qa.dto.QaRequest;
import com.fenratra.ai.qa.dto.QaResponse;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The Q&A job as QaFeature builds it: a scripted client stands in for the AI proxy, the FAQ comes from the
 * stand-in server. The help pages are read from webapps/help under the working directory, so this runs with
 * the host home stubs/home as working directory (pom.xml, surefire execution qa-home).
 */
class QaFeatureTest {
	/**
	 * Prefix of the text block that carries the attached flow into the conversation; injected
	 * finds those blocks by it.
	 */
	private static final String INJECTED = "[System] 現在添付されているフロー ";

	/**
	 * Temporary directory set as fenratra.home; conf/aiconfig.properties is written under it.
	 */
	@TempDir
	static Path conf;
	private static HttpServer server;
	private static String faqBase;
	private static String savedHome;

	/**
	 * Fresh for each test because JUnit creates a new instance per test method.
	 */
	private final Deque<AiProxyChatResponse> script = new ArrayDeque<>();
	private final List<AiProxyChatRequest> sent = new ArrayList<>();
	private final User user = new User("admin", "users/admin");
	private QaOrchestrator qa;

	@BeforeAll
	static void start() throws Exception {
		// Skips the whole class when webapps/help is missing; stop then sees a null server and
		// returns early.
		assumeTrue(Files.isDirectory(Path.of("webapps/help")), "needs the host home as working directory");
		// Resolved against the working directory, which must be the host home.
		server = StandinServer.start(0, new File("data"));
		faqBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/faq/";
		Properties p = new Properties();
		// Starts from the aiconfig.properties on the classpath and overrides only the FAQ index
		// URL.
		try (InputStream in = QaFeatureTest.class.getResourceAsStream("/aiconfig.properties")) {
			p.load(in);
		}
		p.setProperty("ai.qa.faq.index.url", faqBase + "faq.json");
		Files.createDirectories(conf.resolve("conf"));
		try (OutputStream out = Files.newOutputStream(conf.resolve("conf/aiconfig.properties"))) {
			p.store(out, null);
		}
		// Previous value kept so stop can restore or clear it.
		savedHome = System.setProperty("fenratra.home", conf.toString());
	}

	@AfterAll
	static void stop() {
		if (server == null) return;
		server.stop(0);
		if (savedHome == null) System.clearProperty("fenratra.home");
		else System.setProperty("fenratra.home", savedHome);
	}

	@BeforeEach
	void build() throws Exception {
		// Built before each test so sessions and the script do not leak between tests;
		// script.remove throws when the test queued too few replies.
		qa = QaFeature.INSTANCE.build(new AiRuntime(new AiConfigProperties(), (req, ctx) -> {
			sent.add(req);
			return script.remove();
		}, 10));
	}

	@Test
	void aTurnCallsTheThreeToolsAndAnswersWithResolvedReferences() throws Exception {
		// Two tools in one turn, then readReferenceDoc in a second turn, then the final text.
		script.add(toolUse("listReferenceDocs", "{\"type\":\"component\"}", "searchFaq", "{\"query\":\"CSV 文字化け\"}"));
		script.add(toolUse("readReferenceDoc", "{\"path\":\"reference/component/CSVGet.html\"}"));
		script.add(reply("Windows-31J を指定します。\n\n<qa_cited_references>\n"
				+ "[\"reference/component/CSVGet.html\", \"faq/F002\"]\n</qa_cited_references>", "end_turn"));

		QaResponse r = qa.process(new QaRequest(null, "CSV が文字化けします", null, null, null), user);

		// The message is the text before the cited-references block, with that block removed.
		assertEquals("Windows-31J を指定します。", r.message());
		assertFalse(r.truncated());
		// A document path resolves to its title and designer index URL; faq/F002 resolves to its
		// question and faqBase + "F002.html".
		assertEquals(List.of(
				new QaReference("CSV読み取り", "flow/designer/index_component.html#CSVGet.html", "component"),
				new QaReference("CSV ファイルを読み取ると日本語が文字化けします", faqBase + "F002.html", "faq")),
				r.references());
		// The third request holds the whole history, so its three tool_result blocks appear in
		// call order: listReferenceDocs, searchFaq, readReferenceDoc.
		List<String> results = blocks(sent.get(2)).filter(b -> b.type().equals("tool_result"))
				.map(b -> (String) b.content()).toList();
		assertEquals(3, results.size());
		assertTrue(results.get(0).contains("<a href=\"reference/component/RDBPut.html\">RDB書き込み</a>"));
		assertTrue(results.get(1).startsWith("{\"results\":[{\"faqId\":\"F002\""));
		assertTrue(results.get(2).contains("<h1>CSV読み取り</h1>"));
	}

	@Test
	void citedPathsThatDoNotResolveAreDroppedAndDuplicatesCollapse() throws Exception {
		// guide/none.html and faq/F9 resolve to nothing; guide/run.html#top collapses into
		// guide/run.html and the second faq/F005 into the first.
		script.add(reply("答え\n<qa_cited_references>[\"guide/run.html\", \"guide/none.html\", \"guide/run.html#top\", "
				+ "\"faq/F9\", \"faq/F005\", \"faq/F005\"]</qa_cited_references>", "end_turn"));

		QaResponse r = qa.process(new QaRequest(null, "実行するには", null, null, null), user);

		assertEquals(List.of(new QaReference("フローの実行", "flow/designer/index_guide.html#run.html", "guide"),
				new QaReference("フローを決まった時刻に自動で実行できますか", faqBase + "F005.html", "faq")),
				r.references());
	}

	@Test
	void aReplyCutAtMaxTokensIsMarkedTruncated() throws Exception {
		// Cut at max_tokens, the closing tag is missing, yet the reference list is still read.
		script.add(reply("途中まで\n<qa_cited_references>[\"flowadmin/log.html\"]", "max_tokens"));

		QaResponse r = qa.process(new QaRequest(null, "ログは", null, null, null), user);

		assertTrue(r.truncated());
		assertEquals("途中まで", r.message());
		assertEquals("ログの設定", r.references().get(0).title());
	}

	@Test
	void theFlowIsInjectedOnTheFirstTurnAndOnAChangeButNotOnARepeat() throws Exception {
		// A project with two flows; the requests name A first and then B.
		String xfp = "<fe:Project xmlns:fe=\"http://www.infoteria.com/fenratra/flowengine\">"
				+ "<fe:Flow name=\"A\"><fe:Component name=\"csv\"/></fe:Flow><fe:Flow name=\"B\"/></fe:Project>";
		for (int i = 0; i < 3; i++) script.add(reply("はい", "end_turn"));

		// The session id from the first turn is reused so all three turns share one history.
		String id = qa.process(new QaRequest(null, "1", "P", "A", xfp), user).sessionId();
		List<String> first = injected(sent.get(0));
		qa.process(new QaRequest(id, "2", "P", "A", xfp), user);
		List<String> repeat = injected(sent.get(1));
		qa.process(new QaRequest(id, "3", "P", "B", xfp), user);
		List<String> changed = injected(sent.get(2));

		// Each later request repeats the earlier messages, so first has one injection, an
		// unchanged flow adds none and switching to B adds a second.
		assertEquals(1, first.size());
		assertTrue(first.get(0).startsWith(INJECTED + "'A'") && first.get(0).contains("<fe:Component name=\"csv\"/>"));
		assertEquals(first, repeat);
		assertEquals(2, changed.size());
		assertTrue(changed.get(1).startsWith(INJECTED + "'B'"));
	}

	/**
	 * Non-text blocks give a null text and are filtered out.
	 */
	private static List<String> injected(AiProxyChatRequest req) {
		return blocks(req).map(AiProxyContentBlock::text).filter(t -> t != null && t.startsWith(INJECTED)).toList();
	}

	/**
	 * Flattens the content blocks of every message in the request, in order.
	 */
	private static Stream<AiProxyContentBlock> blocks(AiProxyChatRequest req) {
		return req.messages().stream().map(AiProxyMessage::content).flatMap(List::stream);
	}

	private static AiProxyChatResponse reply(String text, String stopReason) {
		return response(List.of(AiProxyContentBlock.text(text)), stopReason);
	}

	/** A tool_use turn; the arguments are pairs of tool name and input JSON. */
	private static AiProxyChatResponse toolUse(String... nameAndInput) {
		List<AiProxyContentBlock> blocks = new ArrayList<>();
		for (int i = 0; i < nameAndInput.length; i += 2) {
			// Each tool_use id is "tu-" plus the tool name.
			blocks.add(AiProxyContentBlock.toolUse("tu-" + nameAndInput[i], nameAndInput[i],
					JsonParser.parseString(nameAndInput[i + 1]).getAsJsonObject()));
		}
		return response(blocks, "tool_use");
	}

	private static AiProxyChatResponse response(List<AiProxyContentBlock> content, String stopReason) {
		return new AiProxyChatResponse("msg", "message", "assistant", "m", content, stopReason, null, null, null);
	}
}
