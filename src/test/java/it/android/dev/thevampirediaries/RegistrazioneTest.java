/*
 * Tests the registration dialog that chat opens, against a StandInServer started fresh for each
 * test. register fills in and sends the dialog through VisualNewsTest.fill. The tests then idle
 * the main looper until an id is stored or until a toast reports a refusal or an error. One test
 * makes every request get a fixed reply, to check how a reply that is not an id is handled.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Registration as chat asks for it when no nickname is stored. */
@RunWith(RobolectricTestRunner.class)
public class RegistrazioneTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Fills and sends the registration dialog, the latest one shown when none is given. */
	static Dialog register(Dialog dialog, String nickname, String password, String again) {
		// Passing a dialog back reuses one that stayed open after a refusal; null takes the latest
		// dialog shown, which is the one chat opened at setup.
		return VisualNewsTest.fill(dialog == null ? ShadowDialog.getLatestDialog() : dialog, R.id.button_registrazione,
				R.id.editText_nickname, nickname, R.id.editText_password, password, R.id.editText_repassword, again);
	}

	@Test
	public void storesTheIdTheServerGivesWithTheNickname() throws Exception {
		chat activity = Robolectric.setupActivity(chat.class);
		register(null, "Lena", "notte", "notte");
		final SharedPreferences pref = activity.getSharedPreferences("MY_PREFERENCE", Activity.MODE_PRIVATE);
		// 0 is the default, so the loop ends once any id is stored; a fresh server gives its first
		// user the id 1.
		StandInServerRule.waitFor(() -> pref.getInt("id_user", 0) != 0);
		assertEquals(1, pref.getInt("id_user", 0));
		assertEquals("Lena", pref.getString("nickname", null));
	}

	@Test
	public void shortFieldsAndDifferentPasswordsAreRefusedBeforeSending() {
		chat activity = Robolectric.setupActivity(chat.class);
		// A 3-letter nickname and a 4-letter password are refused, while 4 and 5 letters pass;
		// mismatched passwords are refused as well, each time without a new dialog, as assertSame
		// checks.
		Dialog dialog = register(null, "Len", "notte", "notte");
		assertEquals(activity.getString(R.string.registrazione_nick_corto), VisualNewsTest.toast());
		register(dialog, "Lena", "nott", "nott");
		assertEquals(activity.getString(R.string.registrazione_password_corta), VisualNewsTest.toast());
		register(dialog, "Lena", "notte", "notti");
		assertEquals(activity.getString(R.string.registrazione_password_diverse), VisualNewsTest.toast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void takenNicknameAndConnectionErrorAreShown() throws Exception {
		final chat activity = Robolectric.setupActivity(chat.class);
		// Someone else registered LENA first.
		new verificaRegistrazione(new Handler(Looper.getMainLooper()), "Lena", "altra", "",
				activity.getString(R.string.verifica_nickname)).run();
		// The nickname differs only in case from the one registered just above, and the test
		// expects it to be refused as taken.
		Dialog dialog = register(null, "lena", "notte", "notte");
		final String taken = activity.getString(R.string.registrazione_nick_occupato);
		StandInServerRule.waitFor(() -> VisualNewsTest.toast().equals(taken));

		// With the server stopped the request fails, so the connection error toast shows and no
		// nickname is stored.
		rule.server.stop();
		register(dialog, "Stefan", "notte", "notte");
		final String error = activity.getString(R.string.errore_connessione);
		StandInServerRule.waitFor(() -> VisualNewsTest.toast().equals(error));
		assertNull(activity.getSharedPreferences("MY_PREFERENCE", Activity.MODE_PRIVATE).getString("nickname", null));
	}

	@Test
	public void aReplyThatIsNoIdIsShownAsAConnectionError() throws Exception {
		final chat activity = Robolectric.setupActivity(chat.class);
		// The reply 2.5 is a number but not a whole id, and the test expects it to be handled like
		// a failed connection.
		rule.answerAlways("2.5");
		register(null, "Lena", "notte", "notte");
		final String error = activity.getString(R.string.errore_connessione);
		StandInServerRule.waitFor(() -> error.equals(VisualNewsTest.toast()));
		assertNull(activity.getSharedPreferences("MY_PREFERENCE", Activity.MODE_PRIVATE).getString("nickname", null));
	}
}
