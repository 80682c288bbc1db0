/*
 * Tests the chat polling services against the StandInServer; messages are posted straight to the
 * server over HTTP, as another device would send them. The services' polls then decide whether to
 * notify, vibrate, beep or stay quiet. setUp stores the user's nickname and last seen chat, holds
 * AsyncTask work on a PausedExecutorService so that vampireServiceChat_B's poll runs only when
 * poll releases it, and puts a launcher on top so the app is in the background. vampireServiceChat
 * is instead run until a visible effect appears. Another test checks that leaving the chat
 * activity schedules a start through AlarmManager and that coming back cancels it.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tvdserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VampireServiceChatTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same preference name as the app, so values written here are the ones the services
	 * read and write.
	 */
	private final SharedPreferences pref = app.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
	private ShadowNotificationManager notifications;
	private final PausedExecutorService polls = new PausedExecutorService();

	@Before
	public void setUp() {
		pref.edit().putString("nickname", "elena").putString("last_chat", "Ciao a tutti").commit();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Must be set before any service runs, or poll would wait for queued tasks that never
		// appear.
		ShadowPausedAsyncTask.overrideExecutor(polls);
		// The top task decides whether the chat is on screen; each test starts with another app in
		// front.
		onScreen("com.android.launcher.Launcher");
	}

	/** Posts a form to the stand-in server, as another device would. */
	static String post(String name, String form) throws IOException {
		// Posts the form body to the server path with the given name; the reply body is read as
		// UTF-8 and returned whole.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + StandInServer.PORT + "/" + name).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers the nickname and returns its user id. */
	static String register(String nickname) throws IOException {
		// The reply is the new user id, which is then used as id_user when writing messages.
		return post("verifica_nickname", "nickname=" + nickname + "&password=segreta&imei=1");
	}

	static void write(String idUser, String message) throws IOException {
		// The message must already be form-encoded; the current time is sent as its date.
		post("add_chat", "messaggio=" + message + "&data=" + System.currentTimeMillis() + "&id_user=" + idUser);
	}

	private void onScreen(String activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("any", activity);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private Intent scheduled() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm's PendingIntent holds the service start; if nothing is
		// scheduled, peekNextScheduledAlarm returns null and this line throws.
		return shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
	}

	/** The chat service start that INTRO_START_SERVICE schedules. */
	private Intent scheduledByBroadcast() {
		app.sendBroadcast(new Intent("it.android.dev.thevampirediaries.INTRO_START_SERVICE"));
		// Idles so that the receiver runs and sets the alarm before it is read.
		ShadowLooper.idleMainLooper();
		return scheduled();
	}

	/** Starts the service, lets its first poll of leggi_chat complete, and stops it. */
	private void poll(Intent start) throws InterruptedException {
		VampireServiceNewsTest.poll(vampireServiceChat_B.class, start, polls);
	}

	@Test
	public void notifiesAnotherUsersNewMessageWithTheChatSound() throws Exception {
		// The test expects the %E9 escape to reach last_chat as é, and the notification with id 2
		// to use the new_message sound and open chat.
		write(register("STEFAN"), "Nuovo+messaggio+perch%E9");
		poll(scheduledByBroadcast());

		Notification notification = notifications.getNotification(2);
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.new_message), notification.sound);
		assertEquals(chat.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Nuovo messaggio perché", pref.getString("last_chat", null));
	}

	@Test
	public void ownMessageIsNotNotifiedAndSoundOffVibrates() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("suono_chat", false).commit();
		Intent start = scheduledByBroadcast();
		// The nickname registered here is the stored one in upper case, so this message counts as
		// the user's own: no notification is posted and last_chat stays unchanged.
		write(register("ELENA"), "Eccomi");
		poll(start);
		assertEquals(0, notifications.size());
		assertEquals("Ciao a tutti", pref.getString("last_chat", null));

		String stefan = register("STEFAN");
		write(stefan, "Ciao+Elena");
		// The same start intent is polled again; with suono_chat false the notification has no
		// sound and uses the default vibration instead.
		poll(start);
		Notification notification = notifications.getNotification(2);
		assertNull(notification.sound);
		assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);

		// With the chat itself on screen the device vibrates instead of notifying.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		onScreen(chat.class.getName());
		write(stefan, "Ci+sei");
		poll(start);
		assertEquals(0, notifications.size());
		assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void leavingTheChatSchedulesTheService() {
		// Pausing the chat schedules the service with messaggio set to onPause and sets pausa to
		// 1; destroying it later schedules onDestroy and sets pausa to 2.
		ActivityController<chat> screen = Robolectric.buildActivity(chat.class).setup().pause();
		assertEquals("onPause", scheduled().getBundleExtra("b").getString("messaggio"));
		assertEquals(1, pref.getInt("pausa", 0));
		// Coming back cancels that start.
		screen.stop().restart().resume();
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		screen.pause().stop().destroy();
		assertEquals("onDestroy", scheduled().getBundleExtra("b").getString("messaggio"));
		assertEquals(2, pref.getInt("pausa", 0));
	}

	@Test
	public void firstServiceNotifiesAnotherUsersNewMessage() throws Exception {
		write(register("STEFAN"), "Nuovo+messaggio");
		Bundle b = new Bundle();
		b.putString("messaggio", "onPause");
		// The onPause bundle matches what the chat activity's pause puts in its alarm, so this
		// runs the service as that alarm would; its single notification is at index 0.
		runFirstService(new Intent(app, vampireServiceChat.class).putExtra("b", b), () -> notifications.size() == 1);
		assertEquals(chat.class.getName(), shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void emptyChatOrABadMessageNotifiesNothing() throws Exception {
		Intent start = scheduledByBroadcast();
		// answerAlways replaces the server, so every later request gets this reply: first an empty
		// array, then a single item; neither may notify or change last_chat.
		rule.answerAlways("{\"array\":[]}");
		poll(start);
		rule.answerAlways("{\"array\":[{\"id_chat\":1,\"testo_chat\":\"Ciao\"}]}");
		poll(start);
		// Started without extras, the first service shows a NO CHAT toast for the last reply, and
		// the test waits for that toast.
		runFirstService(new Intent(app, vampireServiceChat.class), () -> "NO CHAT".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, notifications.size());
		assertEquals("Ciao a tutti", pref.getString("last_chat", null));
	}

	@Test
	public void newMessageWithTheChatInFrontBeepsOnOnePlayerThatIsFreed() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every player created reports a 500 ms duration, so idling a second lets the beep finish;
		// exactly one player must exist, and it must be in END, the state after release.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		onScreen(chat.class.getName());
		write(register("STEFAN"), "Ci+sei");
		runFirstService(new Intent(app, vampireServiceChat.class), () -> "NOTIFICA BIP".equals(ShadowToast.getTextOfLatestToast()));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	/** Runs the first chat service from this intent until the condition holds, then stops it. */
	private static void runFirstService(Intent start, BooleanSupplier until) throws InterruptedException {
		// Unlike poll, this does not wait on the paused executor; it idles until the condition
		// holds and then destroys the service.
		ServiceController<vampireServiceChat> service = Robolectric.buildService(vampireServiceChat.class, start).create().startCommand(0, 1);
		StandInServerRule.waitFor(until);
		service.destroy();
	}
}
