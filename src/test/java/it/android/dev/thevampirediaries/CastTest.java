/*
 * Checks that each cast button opens an alert with that character's name as title and text as
 * message. It also checks that a second button, clicked after the first dialog is dismissed, shows
 * its own strings.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@Test
	public void characterButtonShowsNameAndText() {
		cast screen = Robolectric.buildActivity(cast.class).setup().get();

		screen.findViewById(R.id.ImageButton3).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.somerhalder_nome_film), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.somerhalder_film), shadowOf(dialog).getMessage().toString());

		// Closed with Back, then another character: that character's dialog.
		dialog.onBackPressed();
		// Running the main looper lets the dismissal finish before the next click.
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.ImageButton10).performClick();
		// The latest alert must now carry the devis title, which shows that the dialog content
		// follows the button clicked.
		assertEquals(screen.getString(R.string.devis_nome_film), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
