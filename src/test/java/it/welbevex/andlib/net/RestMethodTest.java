/*
 * Checks RestMethod's four verbs and RestMethodExecutor's callbacks against a LocalRestServer.
 * JUnit builds a new instance for each test, so each test gets its own server, which the @After
 * method stops. The synchronous calls return the response body, or throw RestMethodException when
 * the status is not 200. The executor passes each request id's body or error message to a
 * listener. The test queues those results and takes them with a timeout.
 */
package it.welbevex.andlib.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestMethodTest {

	private final LocalRestServer server;

	public RestMethodTest() throws Exception {
		server = new LocalRestServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void everyMethodReachesTheServer() throws Exception {
		server.reply("GET /items", 200, "[1]");
		server.reply("POST /items", 200, "{\"id\":1}");
		server.reply("PUT /items/1", 200, "updated");
		server.reply("DELETE /items/1", 200, "deleted");
		RestMethod restMethod = new RestMethod();
		// Parameters are form-encoded, so the space in the value is logged as '+'.
		Map<String, String> params = Map.of("name", "Elena G");
		assertEquals("[1]", restMethod.doGet(server.uri("/items")));
		assertEquals("{\"id\":1}", restMethod.doPost(server.uri("/items"), params));
		assertEquals("updated", restMethod.doPut(server.uri("/items/1"), params));
		assertEquals("deleted", restMethod.doDelete(server.uri("/items/1")));
		// GET and DELETE send no body, so their logged lines end with the separating space.
		assertEquals(List.of("GET /items ", "POST /items name=Elena+G", "PUT /items/1 name=Elena+G", "DELETE /items/1 "),
				server.requests);
	}

	@Test
	public void aStatusOtherThan200IsAnError() throws Exception {
		server.reply("GET /items", 500, "down");
		try {
			new RestMethod().doGet(server.uri("/items"));
			fail();
		} catch (RestMethodException e) {
			// The exception message carries the status number after "status code :".
			assertEquals("Http response had status code :500", e.getMessage());
		}
	}

	@Test
	public void theExecutorDeliversResultOrError() throws Exception {
		server.reply("POST /items", 200, "{\"id\":1}");
		BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
		RestMethodExecutor.RestMethodListener listener = new RestMethodExecutor.RestMethodListener() {
			@Override
			public void onResult(int requestId, Object data) {
				outcomes.add(requestId + " " + data);
			}

			@Override
			public void onError(int requestId, Exception ex) {
				outcomes.add(requestId + " " + ex.getMessage());
			}
		};
		RestMethodExecutor executor = new RestMethodExecutor();
		executor.doPost(1, server.uri("/items"), Map.of("name", "Elena"), listener);
		// poll waits up to 10 s and returns null on timeout, which fails the comparison.
		assertEquals("1 {\"id\":1}", outcomes.poll(10, SECONDS));
		executor.doDelete(2, server.uri("/items/9"), listener);
		// No reply is set for DELETE /items/9, so the server's default 404 reaches onError.
		assertEquals("2 Http response had status code :404", outcomes.poll(10, SECONDS));
		server.reply("PUT /items/9", 400, "bad");
		executor.doPut(3, server.uri("/items/9"), Map.of("name", "Elena"), listener);
		assertEquals("3 Http response had status code :400", outcomes.poll(10, SECONDS));
		// Two error replies, then a call that still gets a connection.
		executor.doPost(4, server.uri("/items"), Map.of("name", "Elena"), listener);
		assertEquals("4 {\"id\":1}", outcomes.poll(10, SECONDS));
	}
}
