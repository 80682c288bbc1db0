package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
		VampireServicePuntateTest.storeSetupEpisodes(RuntimeEnvironment.getApplication());
		laserie screen = Robolectric.buildActivity(laserie.class).setup().get();
		screen.findViewById(R.id.img_terzastagione).performClick();
		ListAdapter titles = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_titoli)).getAdapter();
		assertEquals(6, titles.getCount());

		titles.getView(0, null, null).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		visual_puntata episode = Robolectric.buildActivity(visual_puntata.class, intent).setup().get();
		assertEquals("3x01 Titolo", ((TextView) episode.findViewById(R.id.titolo_puntata)).getText().toString());
		assertEquals("Trama della puntata 3x01.", ((TextView) episode.findViewById(R.id.testo_puntata)).getText().toString());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.button_video).getVisibility());
	}
}
