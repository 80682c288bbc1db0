/*
 * Options menu shared by the activities that extend this class. Six items are added with fixed
 * ids, and a selection starts the screen, page or share chooser tied to that id.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base activity of the home, cast, foto and laserie screens: the options menu they share, the
 * same one that news gives (settings, partner sites, vote, share, chat, streaming).
 */
public class optionMenu extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 6 are matched in onOptionsItemSelected.
		menu.add(0, 1, 1, "About & Settings").setIcon(R.drawable.settings);
		menu.add(0, 2, 2, getResources().getString(R.string.menu_partner)).setIcon(R.drawable.friend);
		menu.add(0, 3, 3, getResources().getString(R.string.menu_votaci)).setIcon(R.drawable.vote);
		menu.add(0, 4, 4, getResources().getString(R.string.menu_condividi)).setIcon(R.drawable.share);
		menu.add(0, 5, 5, "Chat").setIcon(R.drawable.chat);
		menu.add(0, 6, 6, "Streaming").setIcon(R.drawable.streaming);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids are compared in order, and the final else catches id 6 and also any other id, so an
		// item added above needs its own branch or it opens streaming.
		if (item.getItemId() == 1) {
			startActivity(new Intent(this, preferences.class));
		} else if (item.getItemId() == 2) {
			startActivity(new Intent(this, siti_amici.class));
		} else if (item.getItemId() == 3) {
			// The store's web address opens with a plain view intent, so any app that handles that
			// link can take it.
			Uri uri = Uri.parse("https://market.android.com/details?id=it.android.dev.thevampirediaries");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else if (item.getItemId() == 4) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.testo_segnalazione));
			// The chooser lets the user pick the receiving app each time.
			startActivity(Intent.createChooser(i, "Share"));
		} else if (item.getItemId() == 5) {
			startActivity(new Intent(this, chat.class));
		} else {
			startActivity(new Intent(this, streaming.class));
		}
		// True marks every selection as handled, so the platform does nothing further with it.
		return true;
	}
}
