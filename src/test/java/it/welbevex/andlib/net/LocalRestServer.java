/*
 * Runs a JDK HttpServer on the loopback address, with one root context that handles every path.
 * Each exchange is first logged with its body, then answered from the replies map, which is keyed
 * by method and path. Tests set replies before making calls and read requests afterwards; stop
 * frees the port.
 */
package it.welbevex.andlib.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library tests' REST server on 127.0.0.1 (ephemeral port): answers each "METHOD /path" with
 * the reply set for it, 404 otherwise, and keeps every request as "METHOD /path body".
 */
public class LocalRestServer {

	private record Reply(int status, byte[] body) {
	}

	/**
	 * Concurrent maps and lists are used because exchanges run on the server's threads while the
	 * test thread sets replies and reads the log.
	 */
	private final Map<String, Reply> replies = new ConcurrentHashMap<>();

	public final List<String> requests = new CopyOnWriteArrayList<>();

	private final HttpServer server;

	public LocalRestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The key uses only the path, so a query string never affects which reply is chosen.
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			requests.add(request + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			Reply reply = replies.getOrDefault(request, new Reply(404, new byte[0]));
			// A length of -1 tells HttpServer that no body follows, as for the default 404 with
			// its empty body.
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			exchange.getResponseBody().write(reply.body);
			exchange.close();
		});
		server.start();
	}

	public void reply(String request, int status, String body) {
		replies.put(request, new Reply(status, body.getBytes(UTF_8)));
	}

	public void reply(String request, byte[] body) {
		replies.put(request, new Reply(200, body));
	}

	public URI uri(String path) {
		// The port is the one chosen when the server was bound to port 0; uri("") gives the bare
		// base address.
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}
}
