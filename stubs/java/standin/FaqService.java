// Stand-in for the hosted FAQ index: serves <dataDir>/faq.json at /faq/faq.json, with an ETag computed from the
// content and 304 for a request whose If-None-Match matches it. The file is read on every request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class FaqService implements HttpHandler {
	private final File _file;

	FaqService(File dataDir) {
		_file = new File(dataDir, "faq.json");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			if (!ex.getRequestURI().getPath().equals("/faq/faq.json") || !_file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			if (!ex.getRequestMethod().equals("GET")) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body = Files.readAllBytes(_file.toPath());
			String etag = "\"" + sha256(body) + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.sendResponseHeaders(304, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static String sha256(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
