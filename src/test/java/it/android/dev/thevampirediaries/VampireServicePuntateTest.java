/*
 * Checks that the episode service adds a new third-series episode and that its notification opens
 * that episode. The test stores six episodes in the app database, then queues a seventh episode's
 * line on the rule's server. It runs the service once and waits for its single notification. It
 * then expects seven stored rows, and expects the notification's intent to start the detail screen
 * showing the new title. The six episodes must be stored before the service starts, because the
 * count of 7 assumes the service adds exactly one.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VampireServicePuntateTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Stores the example data's six episodes the way the setup does. */
	static void storeSetupEpisodes(Context context) {
		ArrayList<Dati3Serie> list = new ArrayList<Dati3Serie>();
		for (int i = 1; i <= 6; i++) {
			Dati3Serie episode = new Dati3Serie();
			// Episode i gets title "3x0i Titolo" and a matching plot, so i=3 gives "3x03 Titolo";
			// only episode 1 has a video link, the others carry "no".
			episode.setDati(i, "3x0" + i + " Titolo", "Trama della puntata 3x0" + i + ".", i == 1 ? "https://www.youtube.com/watch?v=ep3x01" : "no");
			list.add(episode);
		}
		GestioneDB db = new GestioneDB(context);
		db.OpenDB();
		db.insert_3serie(context, list);
		db.CloseDB();
	}

	@Test
	public void storesNewEpisodeAndNotificationOpensIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		storeSetupEpisodes(app);
		// The queued line carries the title asserted on the detail screen at the end of the test.
		rule.server.add("puntata 7|3x07 Città di ombre|Trama della puntata 3x07.|no");

		ServiceController<vampireServicePuntate> service = Robolectric.buildService(vampireServicePuntate.class,
				new Intent(app, vampireServicePuntate.class)).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The database is read only after the notification is posted, so the service has already
		// stored the new episode.
		StandInServerRule.waitFor(() -> notifications.size() == 1);
		service.destroy();

		GestioneDB db = new GestioneDB(app);
		db.OpenDB();
		// The expected 7 rows are the six stored above plus the one from the queued line.
		Cursor cursor = db.select_3serie(0);
		assertEquals(7, cursor.getCount());
		cursor.close();
		db.CloseDB();
		// Notification id 1 is the one the service posted; the intent saved in its pending intent
		// is replayed to build the detail activity.
		Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
		visual_puntata screen = Robolectric.buildActivity(visual_puntata.class, open).setup().get();
		assertEquals("3x07 Città di ombre", ((TextView) screen.findViewById(R.id.titolo_puntata)).getText().toString());
	}
}
