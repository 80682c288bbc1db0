/*
 * Opens the preferences screen and finds the row titled with the app name, whose summary must read
 * Versione 2.1. It then clicks the Change Logs row and feeds the started intent to read_file,
 * whose WebView must have loaded HTML that starts with a Change Log heading.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void showsVersionAndOpensChangeLogPage() {
		preferences settings = Robolectric.buildActivity(preferences.class).setup().get();
		// Idles the main looper so that the preference list is built before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		int changeLog = -1;
		String version = null;
		for (int i = 0; i < rows.getCount(); i++) {
			Preference row = (Preference) rows.getItem(i);
			if (settings.getString(R.string.app_name).equals(row.getTitle())) version = row.getSummary().toString();
			if ("Change Logs".equals(row.getTitle())) changeLog = i;
		}
		assertEquals("Versione 2.1", version);

		// The click goes through the ListView with a null view; the preference's own click
		// handling starts the intent read next.
		list.performItemClick(null, changeLog, 0);
		Intent page = shadowOf(settings).getNextStartedActivity();
		read_file reader = Robolectric.buildActivity(read_file.class, page).setup().get();
		String html = shadowOf((WebView) reader.findViewById(R.id.WebView01)).getLastLoadData().data;
		assertTrue(html, html.startsWith("<html><body><h3>Change Log</h3>"));
	}
}
