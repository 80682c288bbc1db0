/*
 * Opens siti_amici and checks that the first list row shows the first entry of
 * GestioneDB.siti_amici. Clicking that row must start an ACTION_VIEW intent for the matching entry
 * of siti_amici_url, so the two arrays must stay in the same order.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SitiAmiciTest {

	@Test
	public void listShowsSiteAndRowOpensIt() {
		siti_amici screen = Robolectric.buildActivity(siti_amici.class).setup().get();
		// Idles so the list lays out its rows; before that, getChildAt(0) returns null.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.listView_siti_amici);
		View row = list.getChildAt(0);
		assertEquals(GestioneDB.siti_amici[0], ((TextView) row.findViewById(R.id.testo_siti_amici)).getText().toString());

		row.performClick();
		Intent site = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(GestioneDB.siti_amici_url[0], site.getDataString());
	}
}
