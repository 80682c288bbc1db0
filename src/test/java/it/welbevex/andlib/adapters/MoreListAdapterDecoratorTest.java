/*
 * Wraps a two-item ArrayAdapter in MoreListAdapterDecorator and checks the trailing "more" row it
 * adds. The wrapped rows pass through unchanged, and the more row adds one to the count. The more
 * row's three child views switch visibility when loading is turned on. Turning the more row off
 * removes it from the count. The visibilities helper reports the text, loading-label and
 * progress-bar visibilities in that order.
 */
package it.welbevex.andlib.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.welbevex.andlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreListAdapterDecoratorTest {

	@Test
	public void theMoreRowFollowsAnyList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayAdapter<String> names = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new String[] { "Elena", "Stefan" });
		MoreListAdapterDecorator<String> more = new MoreListAdapterDecorator<>(activity, names);
		ListView list = new ListView(activity);
		list.setAdapter(more);
		// Two wrapped items plus the more row give a count of 3, with the more row at position 2.
		assertEquals(3, more.getCount());
		assertEquals("Stefan", ((TextView) more.getView(1, null, list)).getText().toString());
		assertTrue(more.isMoreElement(2));
		View row = more.getView(2, null, list);
		// 0 is View.VISIBLE and 8 is View.GONE, so an idle more row shows only its text.
		assertEquals("more, loading, progress", "0 8 8", visibilities(row));
		more.setLoadingEnabled(true);
		// Passing the earlier row as convertView checks that the same view is switched: the text
		// hides, and the loading label and progress bar show.
		assertEquals("more, loading, progress", "8 0 0", visibilities(more.getView(2, row, list)));
		more.setMoreEnabled(false);
		assertEquals(2, more.getCount());
	}

	private static String visibilities(View row) {
		return row.findViewById(R.id.more_text_view).getVisibility() + " "
				+ row.findViewById(R.id.more_text_loading).getVisibility() + " "
				+ row.findViewById(R.id.progressBar_Loading).getVisibility();
	}
}
