/*
 * Tests of the home screen. A section button starts its activity, and a bottom button asks for
 * confirmation before opening its link. Voting opens the store's web page when only a browser can
 * handle links.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void sectionButtonOpensItsScreenAndBottomDialogOpensItsLink() {
		TheVampireDiariesItaliaActivity home = Robolectric.buildActivity(TheVampireDiariesItaliaActivity.class).setup().get();

		home.findViewById(R.id.button_cast).performClick();
		assertEquals(cast.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.button_bottom_tipiace).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The bottom button first shows a confirmation alert; nothing starts until its positive
		// button is pressed.
		assertEquals(home.getString(R.string.alert_facebook), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Alert button clicks are delivered through a main-looper message, so the looper must run
		// before the started intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.facebook.com/TheVampireDiariesApp", link.getDataString());
	}

	@Test
	public void voteWithNoStoreAppOpensTheStoresWebPage() {
		String page = "https://market.android.com/details?id=it.android.dev.thevampirediaries";
		// Registers a browser for the web page only and turns on activity checks, so any intent
		// that no activity matches throws instead of being recorded.
		LaserieTest.onlyABrowserOpens(page);
		TheVampireDiariesItaliaActivity home = Robolectric.buildActivity(TheVampireDiariesItaliaActivity.class).setup().get();

		home.findViewById(R.id.button_bottom_votaci).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(home).getNextStartedActivity().getDataString());
	}
}
