/*
 * Drives the news detail screen for stored news 5, opened from the news list the way a row tap
 * would open it. The tests check its title, text and video button, then walk the comment flow.
 * That flow covers registering when no nickname is stored, publishing a comment, and rejecting a
 * comment that is too short or refused by the server. The helpers read the latest toast from the
 * app's own toast view, read the comment counter's text, and fill a dialog's text fields before
 * pressing one of its buttons. The comment counter fills in asynchronously, so checks on it poll
 * with waitFor.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VisualNewsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Opens the detail of the stored news 5 from the news list, as a tap on its row does. */
	private static visual_news openNews5() {
		NewsTest.storeNews(5, 5);
		news list = Robolectric.setupActivity(news.class);
		// Building row 0 and clicking it only records the intent the list would start; the intent
		// is read back on the next line.
		list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Replaying the recorded intent builds the detail activity with the same extras the list
		// put in it.
		return Robolectric.buildActivity(visual_news.class, intent).setup().get();
	}

	/** The text of the latest toast (the app's toasts carry it in their own view), or "". */
	static String toast() {
		// Returns "" when no toast has been shown, so callers can compare strings without a null
		// check.
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText()
						.toString();
	}

	private static String count(visual_news activity) {
		return ((TextView) activity.findViewById(R.id.textCommenti)).getText().toString();
	}

	/** Types into the dialog's fields and presses its button. */
	static Dialog fill(Dialog dialog, int button, Object... idsAndTexts) {
		// The varargs alternate a view id and its text, so (R.id.commento, "Bel") fills one field;
		// an odd count fails when it reads the missing text.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
		dialog.findViewById(button).performClick();
		return dialog;
	}

	@Test
	public void videoWithNoAppForItsSchemeOpensTheLinkAsGiven() {
		String link = "https://www.youtube.com/watch?v=news05";
		// After onlyABrowserOpens(link), the button has to start the http link unchanged, unlike
		// the app-scheme form seen in the next test.
		LaserieTest.onlyABrowserOpens(link);
		visual_news activity = openNews5();
		activity.findViewById(R.id.button_video_news).performClick();
		assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void showsNewsAndPublishesACommentAfterRegistering() throws Exception {
		final visual_news activity = openNews5();
		assertEquals("NOTIZIA NUMERO 5", ((TextView) activity.findViewById(R.id.titolo_news)).getText().toString());
		assertEquals("Testo della notizia numero 5.",
				((TextView) activity.findViewById(R.id.testo_news)).getText().toString());
		final String none = activity.getString(R.string.commenti) + " 0";
		// The counter reads the commenti label plus " 0" only once the comments have loaded, so
		// the test polls for it.
		StandInServerRule.waitFor(() -> count(activity).equals(none));

		View video = activity.findViewById(R.id.button_video_news);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		// When an app handles the scheme, the button starts the vnd.youtube form, which carries
		// only the video id.
		assertEquals("vnd.youtube:news05", shadowOf(activity).getNextStartedActivity().getData().toString());

		// No nickname stored: the tap asks for registration first.
		activity.findViewById(R.id.textCommenti).performClick();
		RegistrazioneTest.register(null, "Elena", "segreto", "segreto");
		// ProgressDialog is itself an AlertDialog, so the wait skips the progress dialog and stops
		// at the alert that shows the registration result.
		StandInServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted when the alert is confirmed; that work opens the comment
		// dialog that fill uses next.
		ShadowLooper.idleMainLooper();

		fill(ShadowDialog.getLatestDialog(), R.id.button_pubblica_commento, R.id.commento, "Che puntata!");
		final String one = activity.getString(R.string.commenti) + " 1";
		StandInServerRule.waitFor(() -> count(activity).equals(one));
		// The toast is checked after the counter reaches 1, so it is the toast for the published
		// comment.
		assertEquals(activity.getString(R.string.commento_pubblicato), toast());

		activity.findViewById(R.id.textCommenti).performClick();
		ListView comments = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_commenti);
		View row = comments.getAdapter().getView(0, null, comments);
		// The row title starts with "by ", the nickname in upper case and " - "; the rest of the
		// title is not fixed by the test.
		assertTrue(((TextView) row.findViewById(R.id.titolo_commento)).getText().toString().startsWith("by ELENA - "));
		assertEquals("Che puntata!", ((TextView) row.findViewById(R.id.testo_commento)).getText().toString());
	}

	@Test
	public void shortOrRefusedCommentIsNotPublished() throws Exception {
		// A stored nickname the server does not know: it refuses the comment.
		new visual_news().memoNickname(RuntimeEnvironment.getApplication(), "MARCO", 7);
		final visual_news activity = openNews5();
		final String none = activity.getString(R.string.commenti) + " 0";
		StandInServerRule.waitFor(() -> count(activity).equals(none));
		activity.findViewById(R.id.textCommenti).performClick();

		Dialog write = fill(ShadowDialog.getLatestDialog(), R.id.button_pubblica_commento, R.id.commento, "Bel");
		// "Bel" is rejected with the short-comment toast, and the dialog stays open for another
		// try.
		assertEquals(activity.getString(R.string.commento_corto), toast());
		assertTrue(write.isShowing());

		fill(write, R.id.button_pubblica_commento, R.id.commento, "Bella notizia");
		// The wait ends when any toast other than the short-comment one appears; the server's
		// refusal shows up as the connection-error toast, and the typed text and the count stay
		// unchanged.
		StandInServerRule.waitFor(() -> !activity.getString(R.string.commento_corto).equals(toast()));
		assertEquals(activity.getString(R.string.errore_connessione), toast());
		assertTrue(write.isShowing());
		assertEquals("Bella notizia", ((EditText) write.findViewById(R.id.commento)).getText().toString());
		assertEquals(none, count(activity));
	}
}
