package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in support (not product code): a small HTTP server on 127.0.0.1 for the stand-ins of the
 * REST services that the tasks call (Jira, Redmine, Bitbucket). Each stand-in keeps what it was
 * given in memory and answers from it.
 */
public abstract class StandInServer {

	private HttpServer server;

	/** Starts on the port (0: a free one) and returns this. */
	public StandInServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				System.out.println(getClass().getSimpleName() + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
				handle(exchange, body);
			} catch (RuntimeException e) {
				reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
			} finally {
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected abstract void handle(HttpExchange exchange, String body) throws IOException;

	protected static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	protected static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	/** The user name of a Basic authorization header, or null without one. */
	protected static String basicUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(java.util.Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
	}
}
