/*
 * Builds the foto activity and fills a RoboMenu through the activity's own onCreateOptionsMenu. It
 * checks that there are six items and that item id 2, titled with menu_partner, starts siti_amici
 * when selected.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest {

	@Test
	public void partnerItemOpensPartnerSites() {
		foto screen = Robolectric.buildActivity(foto.class).setup().get();
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());

		MenuItem partner = menu.findItem(2);
		assertEquals(screen.getString(R.string.menu_partner), partner.getTitle().toString());
		screen.onOptionsItemSelected(partner);
		assertEquals(siti_amici.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
