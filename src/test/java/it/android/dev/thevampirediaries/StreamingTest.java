/*
 * Tests the streaming screen, which loads episode titles from the server behind a progress dialog
 * and lists them by season in a dialog. open waits for that progress dialog to close. season
 * clicks a season button and reads the list in the newest dialog. The tests check the counts, the
 * order of titles and the player intent, plus the alerts for an empty list and for an unreachable
 * server.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tvdserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private static streaming open() throws InterruptedException {
		streaming screen = Robolectric.buildActivity(streaming.class).setup().get();
		// Loops while the latest dialog is a ProgressDialog that is still showing, that is until
		// the load has finished and its result has been posted.
		StandInServerRule.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return screen;
	}

	private static ListAdapter season(streaming screen, int button) {
		screen.findViewById(button).performClick();
		// Reads the list from the latest dialog, so each call must follow a click that opened a
		// new one.
		return ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_titoli)).getAdapter();
	}

	@Test
	public void sortsTitlesBySeasonAndOpensThePlayer() throws Exception {
		streaming screen = open();
		// The tests expect two first-season titles, one third-season title, and 2x02 in second
		// place in season two.
		assertEquals(2, season(screen, R.id.img_primastagione).getCount());
		assertEquals(1, season(screen, R.id.img_terzastagione).getCount());
		ListAdapter second = season(screen, R.id.img_secondastagione);
		assertEquals("2x02 Luna crescente", second.getItem(1));

		second.getView(1, null, null).performClick();
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(mediaStream.class.getName(), player.getComponent().getClassName());
		assertEquals("http://www.media-host.example/tvd_puntate/2x02.mp4",
				player.getBundleExtra("bundle_puntata").getString("url_puntata"));
	}

	@Test
	public void noStreamingAndServerDownShowTheirAlerts() throws Exception {
		rule.server.stop();
		Path empty = Files.createTempFile("streaming", ".txt");
		rule.server = StandInServer.start(StandInServer.PORT, empty);
		streaming screen = open();
		assertEquals(screen.getString(R.string.streaming_alert_testo),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		rule.server.stop();
		screen = open();
		assertEquals(screen.getString(R.string.errore_connessione),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Starts a server again so that the rule's after() has one to stop; the temporary file is
		// then deleted.
		rule.server = StandInServer.start(StandInServer.PORT, empty);
		Files.delete(empty);
	}
}
