/*
 * Tests the news and episode polling services against the local database and the StandInServer.
 * storeNewest seeds the database with news 25 and returns the open GestioneDB, which each test
 * closes. The services then fetch from the server and must store or notify only what is newer.
 * poll is the shared helper, also used by the chat tests, that runs one poll of a service whose
 * AsyncTask work is held on a PausedExecutorService.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VampireServiceNewsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Stores the example data's newest news, as the setup does. */
	private GestioneDB storeNewest() {
		// The returned GestioneDB is still open; the caller reads through it and must call
		// CloseDB.
		GestioneDB db = new GestioneDB(app);
		db.OpenDB();
		ArrayList<DatiNews> stored = new ArrayList<DatiNews>();
		DatiNews last = new DatiNews();
		last.setDati(25, "Notizia numero 25", "Testo", "no", "no", "25/11/2026");
		stored.add(last);
		db.insert_news(app, stored);
		return db;
	}

	@Test
	public void storesNewerNewsAndNotifiesOpeningNews() throws Exception {
		GestioneDB db = storeNewest();
		// Adds news 26 to the server's data as one pipe-separated line, with its fields in the
		// same order as setDati's arguments.
		rule.server.add("news 26|Perché sì|Testo 26.|no|no|26/11/2026");

		ServiceController<vampireServiceNews> service = Robolectric.buildService(vampireServiceNews.class,
				new Intent(app, vampireServiceNews.class)).create().startCommand(0, 1);
		// The single notification signals that the fetch has finished; the service is destroyed
		// only after it appears.
		StandInServerRule.waitFor(() -> notifications.size() == 1);
		service.destroy();

		// The cursor lists the newest first: 26 from the server ahead of the seeded 25, 2 rows in
		// all.
		Cursor cursor = db.select_news(0);
		cursor.moveToFirst();
		assertEquals(26, cursor.getInt(cursor.getColumnIndex("idn")));
		assertEquals("Perché sì", cursor.getString(cursor.getColumnIndex(GestioneDB.Meta_Tabelle.TITOLO_NEWS)));
		assertEquals(2, cursor.getCount());
		cursor.close();
		db.CloseDB();
		Notification notification = notifications.getNotification(0);
		assertEquals(news.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void theDatabaseClosedAndOpenedAgainReadsTheStoredNews() {
		GestioneDB db = storeNewest();
		db.CloseDB();
		db.OpenDB();
		Cursor news = db.select_news(0);
		assertEquals(1, news.getCount());
		news.close();
		db.CloseDB();
	}

	/** Starts the service (with the given intent, or its default one when null), lets its first poll complete, and stops it. */
	static void poll(Class<? extends Service> type, Intent start, PausedExecutorService polls) throws InterruptedException {
		// A null start is passed on to buildService, which then uses the service's default intent.
		ServiceController<? extends Service> service = Robolectric.buildService(type, start).create().startCommand(0, 1);
		// Waits until the service has queued its task on the paused executor; runAll then runs it
		// on this thread, and idling delivers its results to the main thread before the service is
		// destroyed. The executor must already be installed, or the wait times out after 10 s.
		StandInServerRule.waitFor(polls::hasQueuedTasks);
		polls.runAll();
		ShadowLooper.idleMainLooper();
		service.destroy();
	}

	@Test
	public void nothingNewOrServerDownStoresAndNotifiesNothing() throws Exception {
		GestioneDB db = storeNewest();
		VampireServicePuntateTest.storeSetupEpisodes(app);
		PausedExecutorService polls = new PausedExecutorService();
		// Installed before the first poll so that both services' tasks queue here.
		ShadowPausedAsyncTask.overrideExecutor(polls);
		poll(vampireServiceNews.class, null, polls);
		poll(vampireServicePuntate.class, null, polls);
		// With the server stopped, the second round of polls cannot fetch; neither round may
		// notify or change the 1 news and 6 episodes stored.
		rule.server.stop();
		poll(vampireServiceNews.class, null, polls);
		poll(vampireServicePuntate.class, null, polls);

		assertEquals(0, notifications.size());
		Cursor news = db.select_news(0), episodes = db.select_3serie(0);
		assertEquals(1, news.getCount());
		assertEquals(6, episodes.getCount());
		news.close();
		episodes.close();
		db.CloseDB();
	}
}
