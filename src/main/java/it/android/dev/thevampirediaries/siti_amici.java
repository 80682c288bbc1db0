/*
 * Lists related sites under a banner ad. Three parallel arrays in `GestioneDB` give each row its
 * name, its image and its address, and tapping a row opens the address through a VIEW intent. The
 * banner is created and loaded in `onCreate` and destroyed in `onDestroy`.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class siti_amici extends Activity
	{

	private AdView adView;
	private ArrayAdapter<String> adapter;
	private Context c = this;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siti_amici);

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ads);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// The row count comes from `GestioneDB.siti_amici`, so `siti_amici_img` and
		// `siti_amici_url` need at least as many entries. `getView` inflates its own row layout
		// rather than the one passed here.
		adapter = new ArrayAdapter<String>(c, R.layout.siti_amici, R.id.testo_siti_amici, GestioneDB.siti_amici)
			{
			public View getView(final int position, View convertView, ViewGroup parent)
				{
				NewsHolder holder = null;
				// A new row is inflated once and its views are cached in the tag, and recycled
				// rows reuse that holder.
				if (convertView == null)
					{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row_lista_siti_amici, null);
					holder = new NewsHolder();
					holder.nome_sito = (TextView) convertView.findViewById(R.id.testo_siti_amici);
					holder.immagine_sito = (ImageView) convertView.findViewById(R.id.img_siti_amici);
					convertView.setTag(holder);
					}
				else
					{
					holder = (NewsHolder) convertView.getTag();
					}

				holder.nome_sito.setText(GestioneDB.siti_amici[position]);
				holder.immagine_sito.setImageResource(GestioneDB.siti_amici_img[position]);

				// The listener is reset on every bind, so a recycled row opens the address for its
				// current position, not the one it first showed.
				convertView.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						Intent internet = new Intent("android.intent.action.VIEW", Uri.parse(GestioneDB.siti_amici_url[position]));
						startActivity(internet);

						}
					});

				return convertView;
				}
			};
		ListView lista = (ListView) findViewById(R.id.listView_siti_amici);
		lista.setAdapter(adapter);

		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		}

	/**
	 * Caches a row's name and image views so they are not looked up again on reuse.
	 */
	public class NewsHolder
		{
		TextView nome_sito;
		ImageView immagine_sito;

		}

	}
