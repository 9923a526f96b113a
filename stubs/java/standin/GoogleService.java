// Stand-in for the two Google APIs the Sheets tool calls, over the data in <dataDir>/google:
//   drive.json          {"accessToken": "..", "deployments": ["<deployment id>"], "pageLimit": n,
//                        "files": [{"id", "name", "mimeType", "parents": [..], "trashed"?, "size"?, "modifiedTime"?, ..}]}
//   sheets/<id>.json    {"<sheet name>": [[cell, ..], ..]}  the grid of each sheet, row 1 first
// GET  /google/drive/v3/files            Drive files listing: evaluates q (trashed, parents, mimeType, name contains;
//                                        and/or, parentheses), pages by pageToken, keeps the fields(..) asked for.
// POST /google/script/v1/scripts/<id>:run  Apps Script run of getValues({spreadsheetId, ranges}) giving
//                                        {values: [grid per range]} for A1 ranges (rows, columns or cells).
// Both check "Authorization: Bearer <accessToken>" (401 otherwise).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GoogleService implements HttpHandler {
	private static final Pattern RUN = Pattern.compile("/google/script/v1/scripts/([^/]+):run");
	private static final Pattern A1 = Pattern.compile("(?:'((?:[^']|'')*)'|([^'!]+))!([A-Z]*)(\\d*)(?::([A-Z]*)(\\d*))?");
	private final File _dir;

	GoogleService(File dataDir) {
		_dir = new File(dataDir, "google");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			JsonObject drive = read(new File(_dir, "drive.json"));
			String path = ex.getRequestURI().getPath();
			Matcher run = RUN.matcher(path);
			if (!("Bearer " + drive.get("accessToken").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				StandinServer.send(ex, 401, error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"));
			} else if (path.equals("/google/drive/v3/files") && ex.getRequestMethod().equals("GET")) {
				StandinServer.send(ex, 200, listFiles(drive, query(ex.getRequestURI().getRawQuery())));
			} else if (run.matches() && ex.getRequestMethod().equals("POST")) {
				String id = URLDecoder.decode(run.group(1), StandardCharsets.UTF_8);
				if (!drive.getAsJsonArray("deployments").contains(new JsonPrimitive(id))) {
					StandinServer.send(ex, 404, error(404, "Requested entity was not found.", "NOT_FOUND"));
				} else {
					JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
					StandinServer.send(ex, 200, runScript(body).toString());
				}
			} else {
				StandinServer.send(ex, 404, error(404, "Not found: " + path, "NOT_FOUND"));
			}
		} catch (RuntimeException e) {
			StandinServer.send(ex, 400, error(400, "Invalid request: " + e.getMessage(), "INVALID_ARGUMENT"));
		} finally {
			ex.close();
		}
	}

	// ---- Drive files.list

	private static String listFiles(JsonObject drive, Map<String, String> params) {
		Query q = new Query(params.getOrDefault("q", ""));
		Object filter = q._tokens.isEmpty() ? List.of("and") : q.or();
		if (q._pos != q._tokens.size()) throw new IllegalArgumentException("unexpected '" + q._tokens.get(q._pos) + "' in q");
		List<JsonObject> hits = new ArrayList<>();
		for (JsonElement f : drive.getAsJsonArray("files")) {
			if (Query.eval(filter, f.getAsJsonObject())) hits.add(f.getAsJsonObject());
		}
		// Page size is capped by drive.json's pageLimit when it is set, else by 1000. The
		// pageToken is read as a plain offset into the matching files. Real Drive tokens are
		// opaque strings, so a client should only send back the nextPageToken it was given.
		int size = Math.min(Integer.parseInt(params.getOrDefault("pageSize", "100")),
				drive.has("pageLimit") ? drive.get("pageLimit").getAsInt() : 1000);
		int from = Integer.parseInt(params.getOrDefault("pageToken", "0"));
		int to = Math.min(hits.size(), from + size);
		Matcher m = Pattern.compile("files\\(([^)]*)\\)").matcher(params.getOrDefault("fields", ""));
		// A fields value without files(..) is answered with 400 here. Drive instead returns its
		// default file fields, or only the fields that were asked for.
		if (!m.find()) throw new IllegalArgumentException("fields has no files(..)");
		List<String> fields = List.of(m.group(1).split("\\s*,\\s*"));
		JsonObject out = new JsonObject();
		if (to < hits.size()) out.addProperty("nextPageToken", String.valueOf(to));
		JsonArray files = new JsonArray();
		for (JsonObject f : hits.subList(from, to)) {
			JsonObject shown = new JsonObject();
			for (String k : f.keySet()) {
				if (fields.contains(k)) shown.add(k, f.get(k));
			}
			files.add(shown);
		}
		out.add("files", files);
		return out.toString();
	}

	/** A Drive q: =, in and contains comparisons joined by and/or with parentheses, parsed into nested lists. */
	private static final class Query {
		private final List<String> _tokens = new ArrayList<>();
		private int _pos;

		Query(String q) {
			// Only =, in and contains comparisons are parsed. Drive's not, !=, <, > and has
			// operators are not supported here.
			Matcher m = Pattern.compile("\\s*('(?:[^'\\\\]|\\\\.)*'|[=()]|[A-Za-z0-9_]+)").matcher(q);
			for (int at = 0; at < q.length(); at = m.end()) {
				if (!m.find(at) || m.start() != at) {
					if (q.substring(at).isBlank()) break;
					throw new IllegalArgumentException("bad q near: " + q.substring(at));
				}
				_tokens.add(m.group(1));
			}
		}

		private String next() {
			if (_pos >= _tokens.size()) throw new IllegalArgumentException("q ends too early");
			return _tokens.get(_pos++);
		}

		private boolean take(String word) {
			if (_pos < _tokens.size() && _tokens.get(_pos).equalsIgnoreCase(word)) {
				_pos++;
				return true;
			}
			return false;
		}

		Object or() {
			List<Object> terms = new ArrayList<>(List.of("or", and()));
			while (take("or")) terms.add(and());
			return terms;
		}

		private Object and() {
			List<Object> terms = new ArrayList<>(List.of("and", term()));
			while (take("and")) terms.add(term());
			return terms;
		}

		private Object term() {
			if (take("(")) {
				Object inner = or();
				if (!take(")")) throw new IllegalArgumentException("missing ')' in q");
				return inner;
			}
			String left = next();
			String op = next();
			return List.of(op.toLowerCase(), left, next());
		}

		static boolean eval(Object node, JsonObject file) {
			List<?> n = (List<?>) node;
			switch ((String) n.get(0)) {
				case "or": return n.subList(1, n.size()).stream().anyMatch(t -> eval(t, file));
				case "and": return n.subList(1, n.size()).stream().allMatch(t -> eval(t, file));
				case "in": {
					String field = (String) n.get(2);
					JsonArray list = file.has(field) ? file.getAsJsonArray(field) : new JsonArray();
					return list.contains(new JsonPrimitive(literal((String) n.get(1))));
				}
				default: {
					String field = (String) n.get(1);
					String value = literal((String) n.get(2));
					String actual = file.has(field) ? file.get(field).getAsString() : (field.equals("trashed") ? "false" : "");
					return switch ((String) n.get(0)) {
						case "=" -> actual.equals(value);
						// This is plain substring matching. Real Drive matches name contains only
						// against the start of the name, so 'World' does not find HelloWorld there
						// but does here.
						case "contains" -> actual.contains(value);
						default -> throw new IllegalArgumentException("unsupported operator: " + n.get(0));
					};
				}
			}
		}

		/** 'text' with \' and \\ escapes, or a bare word such as true and false. */
		private static String literal(String token) {
			if (!token.startsWith("'")) return token;
			return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
		}
	}

	// ---- Apps Script scripts.run

	private JsonObject runScript(JsonObject body) throws IOException {
		JsonObject out = new JsonObject();
		out.addProperty("done", true);
		try {
			String function = body.get("function").getAsString();
			if (!function.equals("getValues")) throw new ScriptError("Script function not found: " + function);
			JsonObject params = body.getAsJsonArray("parameters").get(0).getAsJsonObject();
			String spreadsheetId = params.get("spreadsheetId").getAsString();
			File file = new File(_dir, "sheets/" + spreadsheetId + ".json");
			if (!spreadsheetId.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
				throw new ScriptError("Exception: spreadsheet not found: " + spreadsheetId);
			}
			JsonObject sheets = read(file);
			JsonArray values = new JsonArray();
			for (JsonElement range : params.getAsJsonArray("ranges")) values.add(values(sheets, range.getAsString()));
			JsonObject result = new JsonObject();
			result.add("values", values);
			JsonObject response = new JsonObject();
			response.addProperty("@type", "type.googleapis.com/google.apps.script.v1.ExecutionResponse");
			response.add("result", result);
			out.add("response", response);
		} catch (ScriptError e) {
			JsonObject detail = new JsonObject();
			detail.addProperty("@type", "type.googleapis.com/google.apps.script.v1.ExecutionError");
			detail.addProperty("errorMessage", e.getMessage());
			detail.addProperty("errorType", "ScriptError");
			JsonArray details = new JsonArray();
			details.add(detail);
			JsonObject error = new JsonObject();
			error.addProperty("code", 3);
			error.addProperty("message", "ScriptError");
			error.add("details", details);
			out.add("error", error);
		}
		return out;
	}

	/** The cells of an A1 range: an open start or end of rows or columns runs to the grid's edge; blanks are "". */
	private static JsonArray values(JsonObject sheets, String range) {
		Matcher m = A1.matcher(range);
		if (!m.matches()) throw new ScriptError("Exception: Range not found: " + range);
		String sheet = m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2);
		if (!sheets.has(sheet)) throw new ScriptError("Exception: sheet not found: " + sheet);
		JsonArray grid = sheets.getAsJsonArray(sheet);
		int width = 0;
		for (JsonElement row : grid) width = Math.max(width, row.getAsJsonArray().size());
		String c2 = m.group(5) == null ? m.group(3) : m.group(5);
		String r2 = m.group(6) == null ? m.group(4) : m.group(6);
		int firstCol = m.group(3).isEmpty() ? 0 : column(m.group(3));
		int lastCol = c2.isEmpty() ? width - 1 : column(c2);
		int firstRow = m.group(4).isEmpty() ? 0 : Integer.parseInt(m.group(4)) - 1;
		int lastRow = r2.isEmpty() ? grid.size() - 1 : Integer.parseInt(r2) - 1;
		if (firstRow < 0 || lastRow < firstRow || lastCol < firstCol) throw new ScriptError("Exception: Range not found: " + range);
		JsonArray out = new JsonArray();
		for (int r = firstRow; r <= lastRow; r++) {
			JsonArray row = r < grid.size() ? grid.get(r).getAsJsonArray() : new JsonArray();
			JsonArray cells = new JsonArray();
			for (int c = firstCol; c <= lastCol; c++) {
				cells.add(c < row.size() && !row.get(c).isJsonNull() ? row.get(c) : new JsonPrimitive(""));
			}
			out.add(cells);
		}
		return out;
	}

	/** A failure inside the script, answered as an ExecutionError with status 200 as Apps Script does. */
	private static final class ScriptError extends RuntimeException {
		ScriptError(String message) {
			super(message);
		}
	}

	private static int column(String letters) {
		int n = 0;
		for (char ch : letters.toCharArray()) n = n * 26 + (ch - 'A' + 1);
		return n - 1;
	}

	// ---- helpers

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static JsonObject read(File file) throws IOException {
		return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
	}

	private static String error(int code, String message, String status) {
		JsonObject body = new JsonObject();
		body.addProperty("code", code);
		body.addProperty("message", message);
		body.addProperty("status", status);
		JsonObject out = new JsonObject();
		out.add("error", body);
		return out.toString();
	}
}
