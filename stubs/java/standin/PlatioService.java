// Stand-in for the Platio application API: GET /platio/v1/<appId> answers the application definition kept in
// <dataDir>/platio/<appId>.json as {"token": "<tokenId>.<secretToken>", "application": {...}}.
// The request must carry "Authorization: Bearer <token>" (401 otherwise); an unknown app gives 404.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class PlatioService implements HttpHandler {
	private final File _dir;

	PlatioService(File dataDir) {
		_dir = new File(dataDir, "platio");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String appId = path.startsWith("/platio/v1/") ? path.substring("/platio/v1/".length()) : "";
			File file = new File(_dir, appId + ".json");
			if (!ex.getRequestMethod().equals("GET")) {
				StandinServer.send(ex, 405, error("method not allowed"));
			} else if (!appId.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
				StandinServer.send(ex, 404, error("application not found: " + appId));
			} else {
				JsonObject stored = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
				String expected = "Bearer " + stored.get("token").getAsString();
				if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					StandinServer.send(ex, 401, error("invalid token"));
				} else {
					StandinServer.send(ex, 200, stored.get("application").toString());
				}
			}
		}
	}

	private static String error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("message", message);
		return o.toString();
	}
}
