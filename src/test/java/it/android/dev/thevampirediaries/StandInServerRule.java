package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import tvdserver.StandInServer;

/** Runs the stand-in server with its example data around each test. */
public class StandInServerRule extends ExternalResource {

	public StandInServer server;

	@Override
	protected void before() throws Throwable {
		server = StandInServer.start(StandInServer.PORT, Paths.get("stubs/server/data.example.txt"));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}
}
