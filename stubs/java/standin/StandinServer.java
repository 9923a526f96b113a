// Stand-in for the outside services the AI module talks to: the AI proxy, the FAQ index, Platio and Google.
// One HTTP server on 127.0.0.1, at the port of ai.api.endpoint in the module's settings.
package standin;

import com.fenratra.ai.config.AiConfigProperties;
import com.infoteria.fenratra.iframework.res.ResourceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class StandinServer {
	private StandinServer() {}

	public static void main(String[] args) throws Exception {
		URI endpoint = URI.create(new AiConfigProperties().get(AiConfigProperties.API_ENDPOINT));
		HttpServer server = start(endpoint.getPort(), ResourceManager.home("data"));
		System.err.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on the port (0 picks a free one) with the services' data in dataDir. */
	public static HttpServer start(int port, File dataDir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1", new ProxyService(dataDir));
		server.createContext("/faq", new FaqService(dataDir));
		server.createContext("/platio", new PlatioService(dataDir));
		server.createContext("/google", new GoogleService(dataDir));
		server.start();
		return server;
	}

	/** Sends a JSON reply with its status. */
	static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}
}
