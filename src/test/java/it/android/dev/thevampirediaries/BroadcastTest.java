/*
 * Robolectric tests for how the app reacts to its intro broadcast and to boot completion. They
 * check which services start, and they check that a chat alarm is scheduled only when a nickname
 * is stored and the chat switch in the default preferences is on.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends the action, runs the main looper so that registered receivers actually handle it, then
	 * returns the alarm manager's shadow for inspecting what was scheduled.
	 */
	private ShadowAlarmManager send(String action) {
		app.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void introStartsNewsAndEpisodeServicesAndSchedulesChat() {
		// A nickname stored under "nickname" in MY_PREFERENCE is the precondition for the chat
		// alarm.
		app.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE).edit().putString("nickname", "elena").commit();
		ShadowAlarmManager alarms = send("it.android.dev.thevampirediaries.INTRO_START_SERVICE");

		ShadowApplication shadowApp = shadowOf(app);
		// Services are read in start order: news first, then episodes.
		assertEquals(vampireServiceNews.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(vampireServicePuntate.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// The alarm's PendingIntent is unwrapped to its saved intent, which must target
		// vampireServiceChat_B and carry bundle "b" with messaggio "onDestroy".
		Intent chat = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(vampireServiceChat_B.class.getName(), chat.getComponent().getClassName());
		assertEquals("onDestroy", chat.getBundleExtra("b").getString("messaggio"));
		// The intro action must also leave "pausa" set to 2.
		assertEquals(2, app.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE).getInt("pausa", 0));
	}

	@Test
	public void bootSchedulesNoChatWithoutNicknameOrWhenSwitchedOff() {
		ShadowAlarmManager alarms = send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(vampireServiceNews.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Boot with no nickname: the news service still starts, but no alarm is queued.
		assertNull(alarms.peekNextScheduledAlarm());

		// The settings screen keeps the switch in the default preferences.
		app.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE).edit().putString("nickname", "elena").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chat_notifica", false).commit();
		send("it.android.dev.thevampirediaries.INTRO_START_SERVICE");
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
