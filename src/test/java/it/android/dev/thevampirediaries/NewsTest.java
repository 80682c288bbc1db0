/*
 * Checks the news list activity against news stored in the local database and against the
 * StandInServer that the rule starts for each test. storeNews writes rows through GestioneDB as
 * the app does. The test then reads the adapter, clicks a row and the six menu items, and taps the
 * trailing more row twice, idling the main looper while the background fetches land. The counts
 * expect the server's data to hold news 1 to 25.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Stores the server's news from..to the way the app stores fetched news. */
	static void storeNews(int from, int to) {
		// Every fifth id gets a video link and the rest get the "no" value; the day in each date
		// is the id padded to two digits.
		ArrayList<DatiNews> list = new ArrayList<DatiNews>();
		for (int id = from; id <= to; id++) {
			DatiNews n = new DatiNews();
			n.setDati(id, "Notizia numero " + id, "Testo della notizia numero " + id + ".", "no",
					id % 5 == 0 ? "https://www.youtube.com/watch?v=news" + String.format("%02d", id) : "no",
					String.format("%02d/11/2026", id));
			list.add(n);
		}
		// Opens its own GestioneDB and closes it after inserting, so no connection is left open
		// when the activity reads.
		GestioneDB db = new GestioneDB(RuntimeEnvironment.getApplication());
		db.OpenDB();
		db.insert_news(RuntimeEnvironment.getApplication(), list);
		db.CloseDB();
	}

	@Test
	public void storedNewsOpenDetailAndMoreFetchesNewerThenOlderUntilNoMore() throws Exception {
		storeNews(11, 15);
		news activity = Robolectric.setupActivity(news.class);
		final ListView list = activity.getListView();
		final ListAdapter adapter = list.getAdapter();
		// Five stored news plus the more row give 6; the newest, id 15, comes first, with its
		// title upper-cased after the date in brackets.
		assertEquals(6, adapter.getCount());
		View first = adapter.getView(0, null, list);
		assertEquals("(15/11/2026) - NOTIZIA NUMERO 15",
				((TextView) first.findViewById(R.id.titolo_news)).getText().toString());

		first.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(visual_news.class.getName(), detail.getComponent().getClassName());
		assertEquals(15, detail.getBundleExtra("dati_news").getInt("id_news"));

		String[] menu = { preferences.class.getName(), siti_amici.class.getName(), Intent.ACTION_VIEW,
				Intent.ACTION_CHOOSER, chat.class.getName(), streaming.class.getName() };
		// Menu ids 1 to 6 map in order onto the array; an item that starts an intent with no
		// component is compared by its action instead.
		for (int item = 1; item <= 6; item++) {
			shadowOf(activity).clickMenuItem(item);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(menu[item - 1],
					opened.getComponent() == null ? opened.getAction() : opened.getComponent().getClassName());
		}

		// First tap: the ten newer news (16..25), then the next older page (10..1).
		list.performItemClick(adapter.getView(5, null, list), 5, -1);
		// 25 news plus the more row make 26, with 25 at the top and 1 at position 24.
		StandInServerRule.waitFor(() -> adapter.getCount() == 26);
		assertEquals("(25/11/2026) - NOTIZIA NUMERO 25",
				((TextView) adapter.getView(0, null, list).findViewById(R.id.titolo_news)).getText().toString());
		assertEquals("(01/11/2026) - NOTIZIA NUMERO 1",
				((TextView) adapter.getView(24, null, list).findViewById(R.id.titolo_news)).getText().toString());

		// Second tap: the server has nothing newer nor older; the more row goes, for later starts too.
		list.performItemClick(adapter.getView(25, null, list), 25, -1);
		StandInServerRule.waitFor(() -> adapter.getCount() == 25);
		assertFalse(activity.getSharedPreferences("MY_PREFERENCE", Activity.MODE_PRIVATE).getBoolean("More", true));
		// A freshly started activity shows only the 25 stored rows.
		assertEquals(25, Robolectric.setupActivity(news.class).getListView().getAdapter().getCount());
	}
}
