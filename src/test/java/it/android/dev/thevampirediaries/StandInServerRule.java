/*
 * JUnit rule that starts a StandInServer on StandInServer.PORT with the example data file before
 * each test and stops it after, so every test sees the same data. answerAlways swaps it for a JDK
 * HttpServer on the same port that returns one fixed text to any path; after() stops that server
 * too.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import tvdserver.StandInServer;

/** Runs the stand-in server with its example data around each test. */
public class StandInServerRule extends ExternalResource {

	/**
	 * Public so that tests can stop it or replace it with a new instance, which after() then
	 * stops.
	 */
	public StandInServer server;
	private HttpServer fixed;
	/**
	 * Volatile because the HttpServer handler reads it on the server's own thread while the test
	 * thread may change it.
	 */
	private volatile String reply;

	@Override
	protected void before() throws Throwable {
		server = StandInServer.start(StandInServer.PORT, Paths.get("stubs/server/data.example.txt"));
	}

	@Override
	protected void after() {
		server.stop();
		if (fixed != null) {
			fixed.stop(0);
		}
	}

	/** Stops the stand-in and answers every request with this text instead, a reply the stand-in never gives. */
	public void answerAlways(String text) throws IOException {
		reply = text;
		// Only the first call stops the server and binds the port; later calls just change the
		// text that the running handler sends.
		if (fixed == null) {
			server.stop();
			fixed = HttpServer.create(new InetSocketAddress("localhost", StandInServer.PORT), 0);
			fixed.createContext("/", exchange -> {
				byte[] out = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, out.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(out);
				}
			});
			fixed.start();
		}
	}

	/** True when no thread of these types is alive. */
	public static boolean noneRunning(Class<?>... types) {
		// Looks at every live thread in the JVM, so a thread that has not yet exited still counts
		// as running.
		return Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.stream(types).anyMatch(type -> type.isInstance(t)));
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each sleep, so a condition that never holds fails the
			// test after about 10 s.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			// Idling runs the callbacks that background work posted to the main thread, which is
			// how most conditions come to hold.
			ShadowLooper.idleMainLooper();
		}
	}
}
