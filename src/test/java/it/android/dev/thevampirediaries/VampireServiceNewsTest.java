package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class VampireServiceNewsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void storesNewerNewsAndNotifiesOpeningNews() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GestioneDB db = new GestioneDB(app);
		db.OpenDB();
		ArrayList<DatiNews> stored = new ArrayList<DatiNews>();
		DatiNews last = new DatiNews();
		last.setDati(25, "Notizia numero 25", "Testo", "no", "no", "25/11/2026");
		stored.add(last);
		db.insert_news(app, stored);
		rule.server.add("news 26|Notizia numero 26|Testo 26.|no|no|26/11/2026");

		ServiceController<vampireServiceNews> service = Robolectric.buildService(vampireServiceNews.class,
				new Intent(app, vampireServiceNews.class)).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		StandInServerRule.waitFor(() -> notifications.size() == 1);
		service.destroy();

		Cursor cursor = db.select_news(0);
		cursor.moveToFirst();
		assertEquals(26, cursor.getInt(cursor.getColumnIndex("idn")));
		assertEquals(2, cursor.getCount());
		cursor.close();
		db.CloseDB();
		Notification notification = notifications.getNotification(0);
		assertEquals(news.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
