/*
 * Tests of the intro screen's first-run flow: the EULA and change log dialogs, downloading news
 * and episodes from the rule's server into the database, and the closing alert that sends the
 * intro broadcast and moves to the home screen. In MY_PREFERENCE, "eula" and "change_log" skip the
 * dialogs, and "registrato" skips the setup as well.
 */
package it.android.dev.thevampirediaries;

import static it.android.dev.thevampirediaries.StandInServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tvdserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preference = app.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(int button) {
		latest().getButton(button).performClick();
		// Running the main looper lets the click's handling and the next dialog complete before
		// the following assertion.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartShowsEulaAndChangeLogThenStoresTheServersContentAndGoesHome() throws Exception {
		intro activity = Robolectric.buildActivity(intro.class).setup().get();
		assertEquals("EULA APPLICATION LICENSE", shadowOf(latest()).getTitle());
		assertEquals(read_file.read_dialog(app, "eula_dialog").toString(), shadowOf(latest()).getMessage());
		assertEquals("Annulla", latest().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Change Log", shadowOf(latest()).getTitle());
		assertEquals(read_file.read_dialog(app, "changelog_dialog").toString(), shadowOf(latest()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);

		// The download runs in the background, so the test polls until "registrato" becomes true.
		waitFor(() -> preference.getBoolean("registrato", false));
		assertEquals(app.getString(R.string.ok_db), shadowOf(latest()).getMessage());
		GestioneDB db = new GestioneDB(app);
		db.OpenDB();
		// The server's example data yields 10 news rows and 6 select_3serie rows.
		assertEquals(10, db.select_news(0).getCount());
		assertEquals(6, db.select_3serie(0).getCount());
		db.CloseDB();

		press(AlertDialog.BUTTON_POSITIVE);
		// The first broadcast sent must be the intro action.
		assertEquals("it.android.dev.thevampirediaries.INTRO_START_SERVICE",
				shadowOf(app).getBroadcastIntents().get(0).getAction());
		waitFor(activity::isFinishing);
		assertEquals(TheVampireDiariesItaliaActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownOffersRetryThatSetsUpOnceItIsBack() throws Exception {
		rule.server.stop();
		// Marking the EULA as accepted and "2.1" as the change log seen skips both dialogs, so the
		// first dialog to appear comes from the download.
		preference.edit().putBoolean("eula", true).putString("change_log", "2.1").commit();
		Robolectric.buildActivity(intro.class).setup();
		// The instanceof check lets the wait pass over a null latest dialog, and the title "ALERT"
		// picks out the failure alert.
		waitFor(() -> latest() instanceof AlertDialog && "ALERT".equals(shadowOf(latest()).getTitle()));
		assertEquals(app.getString(R.string.no_db), shadowOf(latest()).getMessage());
		assertEquals("Più tardi", latest().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		rule.server = StandInServer.start(StandInServer.PORT, Paths.get("stubs/server/data.example.txt"));
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> preference.getBoolean("registrato", false));
		assertEquals(app.getString(R.string.ok_db), shadowOf(latest()).getMessage());
	}

	@Test
	public void rotationDuringSetupStoresTheContentOnce() throws Exception {
		preference.edit().putBoolean("eula", true).putString("change_log", "2.1").commit();
		// The server answers (its methods lock it) once the rotation has recreated the activity.
		ActivityController<intro> controller;
		// Holding the server's lock keeps it from answering until the rotation has recreated the
		// activity, so the download is still in flight across the recreate.
		synchronized (rule.server) {
			controller = Robolectric.buildActivity(intro.class).setup().recreate();
		}
		// Waits for the flag and for both setup tasks to end, so none is still writing when the
		// rows are counted.
		waitFor(() -> preference.getBoolean("registrato", false) && StandInServerRule.noneRunning(prelevaSetupNews.class, prelevaSetupPuntate.class));
		assertEquals(app.getString(R.string.ok_db), shadowOf(latest()).getMessage());
		// Rotated again on the closing alert: no download starts again.
		synchronized (rule.server) {
			controller.recreate();
			// This is checked while the lock is still held: a download started by this recreate
			// could not have finished and would still show as running.
			assertTrue(StandInServerRule.noneRunning(prelevaSetupNews.class));
		}
		GestioneDB db = new GestioneDB(app);
		db.OpenDB();
		// Six rows, not twelve, show that the episodes were stored once despite two activity
		// instances.
		assertEquals(6, db.select_3serie(0).getCount());
		db.CloseDB();
	}

	@Test
	public void laterStartGoesStraightHome() {
		preference.edit().putBoolean("eula", true).putString("change_log", "2.1").putBoolean("registrato", true).commit();
		Robolectric.buildActivity(intro.class).setup();
		// With "registrato" set, no dialog appears and the intro broadcast is sent straight away.
		assertNull(ShadowDialog.getLatestDialog());
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("it.android.dev.thevampirediaries.INTRO_START_SERVICE", broadcast.getAction());
	}
}
