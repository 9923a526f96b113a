// Stand-in for the AI proxy the module calls at ai.api.endpoint: POST /messages and /subscription/*.
// The model behind the real proxy can't be had, so /messages answers the next entry of the model script
// <dataDir>/model-script.json, a JSON array the tester rewrites (a rewritten file starts again at entry 0):
//   {"text":..}  {"tool_use":[{"name":..,"input":{..}}],"text":..}  {"text":..,"stop_reason":"max_tokens"}
//   {"status":429,"error":{"type":..,"message":..,"reset_at":..}}  and no entry left -> 500 api_error.
// register and renew always refuse (403): no licence passes here. The stand-in never issued a key, so every
// other /subscription/* call answers 401 authentication_error.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

final class ProxyService implements HttpHandler {
	private final File _script;
	private final SecureRandom _random = new SecureRandom();
	private String _scriptStamp;
	private JsonArray _entries = new JsonArray();
	private int _next;

	ProxyService(File dataDir) {
		_script = new File(dataDir, "model-script.json");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String op = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (op.equals("/messages")) messages(ex, body);
				else if (op.equals("/subscription/register") || op.equals("/subscription/renew"))
					error(ex, 403, "permission_error", "no licence passes here: subscriptions can't be registered or renewed");
				else if (op.startsWith("/subscription/")) error(ex, 401, "authentication_error", "this stand-in never issued a key");
				else error(ex, 404, "not_found_error", "no such path: " + op);
			} catch (RuntimeException e) {
				error(ex, 500, "api_error", "stand-in failed: " + e);
			}
		}
	}

	private void messages(HttpExchange ex, String body) throws IOException {
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		JsonArray messages = req.getAsJsonArray("messages");
		List<String> tools = new ArrayList<>();
		for (JsonElement t : req.has("tools") ? req.getAsJsonArray("tools") : new JsonArray())
			tools.add(t.getAsJsonObject().get("name").getAsString());
		String last = messages.isEmpty() ? "" : summary(messages.get(messages.size() - 1).getAsJsonObject().get("content"));
		System.err.println("proxy /messages model=" + req.get("model").getAsString() + " messages=" + messages.size() + " tools=" + tools
				+ " last=\"" + (last.length() > 100 ? last.substring(0, 100) + "…" : last).replace('\n', ' ') + "\"");
		JsonObject entry = nextEntry();
		if (entry == null) {
			error(ex, 500, "api_error", "the model script has no entry left");
			return;
		}
		if (entry.has("status")) {
			send(ex, entry.get("status").getAsInt(), obj("type", "error", "error", entry.get("error")));
			return;
		}
		JsonArray content = new JsonArray();
		if (entry.has("text")) content.add(obj("type", "text", "text", entry.get("text")));
		for (JsonElement e : entry.has("tool_use") ? entry.getAsJsonArray("tool_use") : new JsonArray()) {
			String name = e.getAsJsonObject().get("name").getAsString();
			if (!tools.contains(name)) {
				error(ex, 400, "invalid_request_error", "tool '" + name + "' is not among the request's tools " + tools);
				return;
			}
			JsonElement input = e.getAsJsonObject().get("input");
			content.add(obj("type", "tool_use", "id", "toolu_" + random(12), "name", name,
					"input", input != null ? input : new JsonObject()));
		}
		String stop = entry.has("stop_reason") ? entry.get("stop_reason").getAsString()
				: entry.has("tool_use") ? "tool_use" : "end_turn";
		send(ex, 200, obj("id", "msg_" + random(12), "type", "message", "role", "assistant", "model", req.get("model"),
				"content", content, "stop_reason", stop,
				"usage", obj("input_tokens", tokens(body), "output_tokens", tokens(content.toString()))));
	}

	/** The next script entry; a changed file (time or content) is read afresh from its first entry. */
	private JsonObject nextEntry() throws IOException {
		String text = _script.isFile() ? Files.readString(_script.toPath()) : "[]";
		String stamp = (_script.isFile() ? Files.getLastModifiedTime(_script.toPath()) : "") + "\n" + text;
		if (!stamp.equals(_scriptStamp)) {
			_scriptStamp = stamp;
			_entries = JsonParser.parseString(text).getAsJsonArray();
			_next = 0;
		}
		return _next < _entries.size() ? _entries.get(_next++).getAsJsonObject() : null;
	}

	/** A message's content cut to what a tester needs to see: texts, tool names, tool results. */
	private static String summary(JsonElement content) {
		if (!content.isJsonArray()) return content.getAsString();
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : content.getAsJsonArray()) {
			JsonObject block = e.getAsJsonObject();
			String type = block.get("type").getAsString();
			sb.append(sb.isEmpty() ? "" : " | ").append(switch (type) {
				case "text" -> block.get("text").getAsString();
				case "tool_use" -> "tool_use " + block.get("name").getAsString() + " " + block.get("input");
				case "tool_result" -> "tool_result " + block.get("content");
				default -> type;
			});
		}
		return sb.toString();
	}

	/** Tokens are counted as one per four characters, rounded up. */
	private static int tokens(String text) {
		return (text.length() + 3) / 4;
	}

	private String random(int bytes) {
		byte[] b = new byte[bytes];
		_random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static void error(HttpExchange ex, int status, String type, String message) throws IOException {
		send(ex, status, obj("type", "error", "error", obj("type", type, "message", message)));
	}

	/** A JSON object of key, value pairs; values are JSON elements, strings, numbers or booleans. */
	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v instanceof JsonElement e ? e : new Gson().toJsonTree(v));
		}
		return o;
	}

	private static void send(HttpExchange ex, int status, JsonObject reply) throws IOException {
		StandinServer.send(ex, status, reply.toString());
	}
}
