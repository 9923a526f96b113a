package standin;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.feature.AiRuntime;
import com.fenratra.ai.proxy.AiProxyMessagesClient;
import com.fenratra.ai.qa.QaFeature;
import com.fenratra.ai.qa.QaOrchestrator;
import com.fenratra.ai.qa.dto.QaRequest;
import com.fenratra.ai.qa.dto.QaResponse;
import com.fenratra.ai.subscription.AiLeaseRenewer;
import com.fenratra.ai.subscription.AiSubscriptionStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The module's jobs as the start joins them: a Q&A turn and the subscription commands, against the stand-in server. */
class StartTest {
	@TempDir Path home;
	private HttpServer server;
	private String oldHome;
	private final User user = new User("admin", "users/admin");
	private final Console console = new Console(user);

	@BeforeEach
	void start() throws Exception {
		// setProperty returns the previous value, which is kept so that stop can restore it or
		// clear the property if there was none.
		oldHome = System.setProperty("fenratra.home", home.toString());
		Files.copy(Path.of("stubs/home/conf/contract.properties"),
				Files.createDirectories(home.resolve("conf")).resolve("contract.properties"));
		// Port 0 lets the system pick a free port, so tests do not clash with a server already on
		// 18080.
		server = StandinServer.start(0, Files.createDirectories(home.resolve("data")).toFile());
		String shipped;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("aiconfig.properties")) {
			shipped = new String(in.readAllBytes(), "UTF-8");
		}
		Files.writeString(home.resolve("conf/aiconfig.properties"),
				shipped.replace("127.0.0.1:18080", "127.0.0.1:" + server.getAddress().getPort()));
	}

	@AfterEach
	void stop() {
		server.stop(0);
		// Clearing rather than setting null is needed here, because System.setProperty throws on a
		// null value.
		if (oldHome == null) System.clearProperty("fenratra.home");
		else System.setProperty("fenratra.home", oldHome);
	}

	/**
	 * Writes the replies the model should give into the data folder handed to the server, so each
	 * test writes its script before it asks.
	 */
	private void script(String json) throws Exception {
		Files.writeString(home.resolve("data/model-script.json"), json);
	}

	/**
	 * Builds the config, the client and the orchestrator anew on every call, so they read the
	 * aiconfig.properties that start wrote for this test. A null session id asks for a new
	 * session.
	 */
	private QaResponse ask(String sessionId) throws Exception {
		AiConfigProperties config = new AiConfigProperties();
		AiProxyMessagesClient client = new AiProxyMessagesClient(config.get(AiConfigProperties.API_ENDPOINT),
				AiSubscriptionStore::getProxyKey, AiLeaseRenewer::renewLease);
		QaOrchestrator qa = QaFeature.INSTANCE.build(new AiRuntime(config, client, 10));
		return qa.process(new QaRequest(sessionId, "ログの出力先は?", null, null, null), user);
	}

	private JsonObject run(String line) {
		return JsonParser.parseString(console.run(line)).getAsJsonObject();
	}

	@Test
	void qaTurnRunsToolsThenAnswers() throws Exception {
		// Two scripted replies: first a tool call listing reference docs, then a text answer that
		// ends with an empty cited-references block.
		script("[{\"tool_use\":[{\"name\":\"listReferenceDocs\",\"input\":{\"type\":\"flowservice\"}}]},"
				+ "{\"text\":\"設定画面で変えられます。\\n\\n<qa_cited_references>\\n[]\\n</qa_cited_references>\"}]");
		QaResponse r = ask(null);
		assertEquals(QaResponse.TYPE_MESSAGE, r.type());
		assertNotNull(r.sessionId());
		// The expected message is only the text before the cited-references block, which is
		// stripped from the answer.
		assertEquals("設定画面で変えられます。", r.message());
	}

	@Test
	void withoutLicenceEverySubscriptionCommandEndsUnregistered() {
		assertFalse(run("subscription status").get("registered").getAsBoolean());
		JsonObject register = run("subscription register");
		assertEquals("CONFIG_ERROR", register.get("error").getAsString());
		assertTrue(register.get("message").getAsString().contains("License key"));
		assertFalse(run("subscription auto").get("registered").getAsBoolean());
		for (String op : new String[] {"info", "rotate", "enable", "disable"}) {
			JsonObject r = run("subscription " + op);
			assertEquals("CONFIG_ERROR", r.get("error").getAsString(), op);
			assertEquals("AI subscription is not registered", r.get("message").getAsString(), op);
		}
		// Clear still reports ok when nothing is registered, and status afterwards remains
		// unregistered.
		assertTrue(run("subscription clear").get("ok").getAsBoolean());
		assertFalse(run("subscription status").get("registered").getAsBoolean());
	}
}
