package standin;

import com.fenratra.ai.config.AiConfigProperties;
import com.fenratra.ai.error.AiErrorCode;
import com.fenratra.ai.error.AiException;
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
import java.util.Properties;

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
		oldHome = System.setProperty("fenratra.home", home.toString());
		Files.copy(Path.of("stubs/home/conf/contract.properties"),
				Files.createDirectories(home.resolve("conf")).resolve("contract.properties"));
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
		if (oldHome == null) System.clearProperty("fenratra.home");
		else System.setProperty("fenratra.home", oldHome);
	}

	private void script(String json) throws Exception {
		Files.writeString(home.resolve("data/model-script.json"), json);
	}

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

	/** A registered store to begin from, and the stand-in's record of the same subscription. */
	private void registered() throws Exception {
		AiSubscriptionStore.save("acc-1", "sub-1", "sk-proxy-0123456789abcdef", "sk-admin-1");
		Files.writeString(home.resolve("data/subscription.properties"),
				"account_id=acc-1\nsubscription_id=sub-1\nadmin_key=sk-admin-1\n");
	}

	@Test
	void qaTurnRunsToolsThenAnswersAndMapsErrors() throws Exception {
		script("[{\"tool_use\":[{\"name\":\"listReferenceDocs\",\"input\":{\"type\":\"flowservice\"}}]},"
				+ "{\"text\":\"設定画面で変えられます。\\n\\n<qa_cited_references>\\n[]\\n</qa_cited_references>\"},"
				+ "{\"status\":429,\"error\":{\"type\":\"rate_limit_error\",\"message\":\"slow\",\"reset_at\":\"2030-01-01T00:00:00Z\"}}]");
		QaResponse r = ask(null);
		assertEquals(QaResponse.TYPE_MESSAGE, r.type());
		assertNotNull(r.sessionId());
		assertEquals("設定画面で変えられます。", r.message());
		AiException e = assertThrows(AiException.class, () -> ask(null));
		assertEquals(AiErrorCode.RATE_LIMIT, e.getCode());
		assertEquals("2030-01-01T00:00:00Z", e.getResetAt());
		assertEquals(AiErrorCode.SESSION_TIMEOUT.name(), ask("no-such-session").errorCode());
	}

	@Test
	void withoutLicenceStatusRegisterAndAutoLeaveItUnregistered() {
		assertFalse(run("subscription status").get("registered").getAsBoolean());
		JsonObject register = run("subscription register");
		assertEquals("CONFIG_ERROR", register.get("error").getAsString());
		assertTrue(register.get("message").getAsString().contains("License key"));
		assertFalse(run("subscription auto").get("registered").getAsBoolean());
		assertFalse(run("subscription status").get("registered").getAsBoolean());
	}

	@Test
	void statusAndInfoOfARegisteredStore() throws Exception {
		registered();
		JsonObject status = run("subscription status");
		assertTrue(status.get("registered").getAsBoolean());
		assertEquals("sub-1", status.get("subscriptionId").getAsString());
		assertEquals("sk-proxy-0123456", status.get("proxyKeyPrefix").getAsString());
		JsonObject info = run("subscription info").getAsJsonObject("subscription");
		assertFalse(info.get("is_active").getAsBoolean());
		assertEquals(0, info.getAsJsonObject("plan").get("credit_limit").getAsLong());
	}

	@Test
	void disableAndEnableChangeWhatMessagesAnswers() throws Exception {
		registered();
		script("[{\"text\":\"はい\"}]");
		assertTrue(run("subscription disable").get("ok").getAsBoolean());
		assertEquals(AiErrorCode.AI_DISABLED, assertThrows(AiException.class, () -> ask(null)).getCode());
		run("subscription enable");
		assertEquals("はい", ask(null).message());
	}

	@Test
	void rotateStoresNewKeysThatTheProxyAccepts() throws Exception {
		registered();
		assertTrue(run("subscription rotate").get("ok").getAsBoolean());
		Properties proxy = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve("data/subscription.properties"))) {
			proxy.load(in);
		}
		assertNotEquals("sk-admin-1", AiSubscriptionStore.getAdminKey());
		assertEquals(proxy.getProperty("admin_key"), AiSubscriptionStore.getAdminKey());
		assertEquals(proxy.getProperty("proxy_key"), AiSubscriptionStore.getProxyKey());
		assertEquals("acc-1", AiSubscriptionStore.getAccountId());
		assertNotNull(run("subscription info").get("subscription"));
	}

	@Test
	void clearForgetsTheSubscription() throws Exception {
		registered();
		run("subscription clear");
		JsonObject status = run("subscription status");
		assertFalse(status.get("registered").getAsBoolean());
		assertNull(status.get("accountId"));
	}

	@Test
	void expiredLeaseGoesThroughTheRenewerToTheRetry() throws Exception {
		registered();
		script("[{\"status\":409,\"error\":{\"type\":\"subscription_expired_error\",\"message\":\"lease expired\"}},"
				+ "{\"text\":\"再試行の答え\"}]");
		assertEquals("再試行の答え", ask(null).message());
	}
}
