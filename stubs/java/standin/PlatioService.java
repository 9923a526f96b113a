// Placeholder: answers 501 until the service is written.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

final class PlatioService implements HttpHandler {
	PlatioService(File dataDir) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(501, -1);
		ex.close();
	}
}
