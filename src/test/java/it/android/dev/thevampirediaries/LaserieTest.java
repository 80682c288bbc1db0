/*
 * Tests of the episode screen. The third season lists episodes stored in the database, and a video
 * link opens unchanged when only a browser can handle it. onlyABrowserOpens builds that
 * browser-only device and is shared with HomeTest.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaserieTest {

	@Test
	public void thirdSeasonListsStoredEpisodesAndOpensOne() {
		// Stores the six setup episodes that the third season's dialog lists.
		VampireServicePuntateTest.storeSetupEpisodes(RuntimeEnvironment.getApplication());
		laserie screen = Robolectric.buildActivity(laserie.class).setup().get();
		screen.findViewById(R.id.img_terzastagione).performClick();
		ListAdapter titles = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_titoli)).getAdapter();
		assertEquals(6, titles.getCount());

		// The row view is built with no parent; clicking it starts the episode screen.
		titles.getView(0, null, null).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		visual_puntata episode = Robolectric.buildActivity(visual_puntata.class, intent).setup().get();
		assertEquals("3x01 Titolo", ((TextView) episode.findViewById(R.id.titolo_puntata)).getText().toString());
		assertEquals("Trama della puntata 3x01.", ((TextView) episode.findViewById(R.id.testo_puntata)).getText().toString());
		// The stored episode has a video, so its button stays visible.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.button_video).getVisibility());
	}

	@Test
	public void videoWithNoAppForItsSchemeOpensTheLinkAsGiven() {
		Application app = RuntimeEnvironment.getApplication();
		String link = "https://www.youtube.com/watch?v=ep3x01";
		onlyABrowserOpens(link);

		// The episode screen takes its data from the "dati_puntata" bundle under these three keys.
		Bundle dati = new Bundle();
		dati.putString("titolo_puntata", "3x01 Il ritorno");
		dati.putString("testo_puntata", "Trama della puntata 3x01.");
		dati.putString("video_puntata", link);
		visual_puntata episode = Robolectric.buildActivity(visual_puntata.class,
				new Intent(app, visual_puntata.class).putExtra("dati_puntata", dati)).setup().get();
		episode.findViewById(R.id.button_video).performClick();
		// With activity checks on, the intent could only start because the browser entry matched
		// it, and it carries the https link unchanged.
		assertEquals(link, shadowOf(episode).getNextStartedActivity().getDataString());
	}

	/** A device with only a browser: the link opens, any other scheme finds no activity. */
	static void onlyABrowserOpens(String link) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser.example";
		browser.activityInfo.name = "browser.example.Browser";
		// The entry matches a view intent for exactly this URI, so other links and schemes stay
		// unresolved.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
		// With activity checks on, Robolectric throws ActivityNotFoundException for any intent
		// that resolves to nothing, instead of recording it.
		shadowOf(app).checkActivities(true);
	}
}
