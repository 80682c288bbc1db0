/*
 * Robolectric tests of the chat screen against the rule's server. They cover registration when no
 * nickname is stored, reading and publishing messages with relative times, a message the server
 * refuses, and the retry alert after failed reads. Results arrive from background tasks, so each
 * step polls with StandInServerRule.waitFor.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tvdserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Collects the text of every toast shown so far, in order, reading the text_toast view inside
	 * each toast's layout.
	 */
	private static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add(((TextView) t.getView().findViewById(R.id.text_toast)).getText().toString());
		}
		return texts;
	}

	private static AlertDialog latestAlert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded. While a progress dialog
		// is on top this returns null, and the polling keeps waiting for a real alert.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) ? (AlertDialog) d : null;
	}

	/** Reads still running end before the next test: their results would reach its screens. */
	@After
	public void readsEnd() throws Exception {
		StandInServerRule.waitFor(() -> StandInServerRule.noneRunning(prelevaChat.class, pubblicaChat.class));
	}

	@Test
	public void registersThenReadsAndSendsMessagesShownWithRelativeTimes() throws Exception {
		ActivityController<chat> screen = Robolectric.buildActivity(chat.class).setup();
		final chat activity = screen.get();
		// The refresh comes every 45 s; a shorter period lets the test see it.
		ReflectionHelpers.setField(activity, "RETRY_TIME", 300L);
		// No nickname stored: registration comes first, then the read.
		RegistrazioneTest.register(null, "Damon", "salvatore", "salvatore");
		StandInServerRule.waitFor(() -> latestAlert() != null);
		// Confirming the alert that follows registration lets the first read run.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The no-messages toast marks that read as ended with the chat empty.
		StandInServerRule.waitFor(() -> toasts().contains(activity.getString(R.string.chat_no_messaggi)));
		// Another user's message is shown by the refresh.
		VampireServiceChatTest.write(VampireServiceChatTest.register("STEFAN"), "Ci+sono");
		final ListView list = (ListView) activity.findViewById(R.id.listView_chat);
		// The adapter may not exist before the first non-empty read, so it is null-checked. A
		// count of 1 means the refresh picked up the other user's message.
		StandInServerRule.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		EditText field = (EditText) activity.findViewById(R.id.editText_chat);
		activity.findViewById(R.id.button_chat).performClick();
		// An empty field gives the insert-message toast and adds no row, which the later count of
		// 2 confirms.
		assertEquals(activity.getString(R.string.toast_inserisci_messaggio), VisualNewsTest.toast());

		field.setText("Ciao a tutti, perché no?");
		activity.findViewById(R.id.button_chat).performClick();
		// A count of 2 means the list was reloaded with the sent message after the earlier one.
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(activity.getString(R.string.chat_pubblicato_messaggio), VisualNewsTest.toast());
		// A published message clears the field; in the refused case below, the text stays.
		assertEquals("", field.getText().toString());
		View row = list.getAdapter().getView(1, null, list);
		// The nickname, registered in mixed case, is shown upper-cased.
		assertEquals("DAMON", ((TextView) row.findViewById(R.id.nickname_chat)).getText().toString());
		assertEquals("Ciao a tutti, perché no?", ((TextView) row.findViewById(R.id.testo_chat)).getText().toString());
		// The time is shown relative, such as "3 seconds ago" or "1 second ago"; the pattern
		// accepts either.
		assertTrue(((TextView) row.findViewById(R.id.data_chat)).getText().toString().matches("\\d+ seconds? ago"));

		// Item id 1 of the shared menu opens the preferences screen here too.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		screen.destroy();
	}

	@Test
	public void refusedMessageIsNotReportedAsPublished() throws Exception {
		// A stored nickname the server does not know: it refuses the message.
		new visual_news().memoNickname(RuntimeEnvironment.getApplication(), "MARCO", 7);
		ActivityController<chat> screen = Robolectric.buildActivity(chat.class).setup();
		final chat activity = screen.get();
		// Read at start twice: the timer's first tick and onCreate.
		StandInServerRule.waitFor(() -> toasts().size() == 2);
		EditText field = (EditText) activity.findViewById(R.id.editText_chat);
		field.setText("Ciao");
		activity.findViewById(R.id.button_chat).performClick();
		// A third toast reports the outcome of the send, whatever its text.
		StandInServerRule.waitFor(() -> toasts().size() >= 3);
		assertFalse(toasts().contains(activity.getString(R.string.chat_pubblicato_messaggio)));
		// The refused text stays in the field.
		assertEquals("Ciao", field.getText().toString());
		screen.destroy();
	}

	@Test
	public void retryDialogAfterRepeatedReadFailures() throws Exception {
		new visual_news().memoNickname(RuntimeEnvironment.getApplication(), "MARCO", 7);
		// With the server stopped before the screen starts, reads fail until the alert with
		// chat_errore_caricamento appears.
		rule.server.stop();
		ActivityController<chat> screen = Robolectric.buildActivity(chat.class).setup();
		final chat activity = screen.get();
		StandInServerRule.waitFor(() -> latestAlert() != null);
		assertEquals(activity.getString(R.string.chat_errore_caricamento), shadowOf(latestAlert()).getMessage().toString());

		// A new server on the same port with the example data lets the retry that the positive
		// button starts succeed.
		rule.server = StandInServer.start(StandInServer.PORT, Paths.get("stubs/server/data.example.txt"));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInServerRule.waitFor(() -> toasts().contains(activity.getString(R.string.chat_no_messaggi)));
		screen.destroy();
	}
}
