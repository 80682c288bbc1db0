/*
 * Shop screen that links three product detail views to their web pages and an order button to a
 * mail composer addressed to the shop. onCreate inflates the layout first, because the lookups by
 * id search only the inflated views, then attaches the listeners. apri_pagina reads each page
 * address from string resources only when its view is clicked.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Shop screen: each product's detail opens its page, the order button writes an e-mail to the
 * shop.
 */
public class eshop extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eshop);

		apri_pagina(R.id.dett_collana, R.string.eshop_url_collana);
		apri_pagina(R.id.dett_anelli, R.string.eshop_url_anelli);
		apri_pagina(R.id.dett_alaric, R.string.eshop_url_anello_alaric);

		findViewById(R.id.button_ordine).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.eshop_email)));
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.eshop_oggetto_email));
				startActivity(email);
			}
		});
	}

	/**
	 * id_url is final because the anonymous listener captures it.
	 */
	private void apri_pagina(int id_dettaglio, final int id_url) {
		findViewById(id_dettaglio).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(id_url))));
			}
		});
	}
}
