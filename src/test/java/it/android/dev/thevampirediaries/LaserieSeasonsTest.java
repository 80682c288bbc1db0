/*
 * Checks that the first two seasons list their titles from string arrays and open episode screens
 * showing the matching title and text. The video button is shown or removed depending on the
 * episode.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaserieSeasonsTest {

	@Test
	public void seasonTitlesOpenTheirEpisode() {
		laserie screen = Robolectric.buildActivity(laserie.class).setup().get();
		String[] titles1 = screen.getResources().getStringArray(R.array.array_titoli_serie_prima);
		String[] texts1 = screen.getResources().getStringArray(R.array.array_descrizioni_serie_prima);

		// Clicking a season image shows a dialog whose list holds that season's titles.
		screen.findViewById(R.id.img_primastagione).performClick();
		visual_puntata episode = openFirstTitle(screen, titles1[0]);
		assertEquals(titles1[0], ((TextView) episode.findViewById(R.id.titolo_puntata)).getText().toString());
		assertEquals(texts1[0], ((TextView) episode.findViewById(R.id.testo_puntata)).getText().toString());
		View video = episode.findViewById(R.id.button_video);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		// The video button starts a view intent carrying the episode's video link.
		assertEquals("vnd.youtube:tvd1x01", shadowOf(episode).getNextStartedActivity().getDataString());

		// the first episode of season 2 has no video ("no")
		screen.findViewById(R.id.img_secondastagione).performClick();
		episode = openFirstTitle(screen, screen.getResources().getStringArray(R.array.array_titoli_serie_seconda)[0]);
		// An episode whose video entry is "no" gets its button set to GONE, so it takes no space
		// in the layout.
		assertEquals(View.GONE, episode.findViewById(R.id.button_video).getVisibility());
	}

	/**
	 * Builds row 0 of the latest dialog's list through its adapter and checks its title. It then
	 * clicks the row and opens a visual_puntata from the intent the click started.
	 */
	private visual_puntata openFirstTitle(laserie screen, String title) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_titoli);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(title, ((TextView) row.findViewById(R.id.r_dialog_titolo)).getText().toString());
		row.performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return Robolectric.buildActivity(visual_puntata.class, intent).setup().get();
	}
}
