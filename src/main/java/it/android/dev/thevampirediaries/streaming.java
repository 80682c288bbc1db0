/*
 * Fetches the available episodes, groups them by season and starts playback of the one chosen.
 * `onCreate` shows the `PRELEVA_PUNTATA` progress dialog, and creating that dialog starts
 * `prelevaPuntata`, which answers through `handler` with `msg.arg1` set to `SI_PUNTATA`,
 * `NO_PUNTATA` or `ERRORE`. On success the list is split into three seasons. Each season image
 * then picks a list and opens the title dialog, whose rows launch `mediaStream` with an episode
 * address. The banner is attached only after success, and tapping an episode and the ad's leave
 * callback switch the screen between the banner with text and the season images.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class streaming extends Activity implements AdListener
	{

	private AdView adView;

	private ImageView img1, img2, img3;
	private ListView list_titoli;
	private TextView testo_pagina;
	private Dialog alert_titoli;
	private Context c;
	private ProgressDialog pd1;
	private String url, url_puntata, titolo;

	/**
	 * `ERRORE`, `SI_PUNTATA` and `NO_PUNTATA` are `arg1` codes shared with the fetching thread.
	 * `NO_CONNESSIONE` is a dialog id, shown for `ERRORE`.
	 */
	protected static final int ERRORE = -1, SI_PUNTATA = 1, NO_PUNTATA = 2, NO_CONNESSIONE = 4;
	private static final int PRELEVA_PUNTATA = 0, LISTA_TITOLI = 3;

	private List<String> stagione, prima_stagione, seconda_stagione, terza_stagione;

	private ArrayAdapter<String> adapter;

	/**
	 * Created with the activity, so messages are handled on the thread that built it and may touch
	 * views.
	 */
	Handler handler = new Handler()
		{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
			{
			// The progress dialog is dismissed first for every outcome. `pd1` is set in
			// `onCreateDialog` before the thread starts, so it exists by the time a message
			// arrives.
			pd1.dismiss();

			switch (msg.arg1)
				{
			case SI_PUNTATA:
				ArrayList<String> puntate = (ArrayList<String>) msg.obj;

				prima_stagione = new ArrayList<String>();
				seconda_stagione = new ArrayList<String>();
				terza_stagione = new ArrayList<String>();
				stagione = new ArrayList<String>();

				// The first matching prefix wins, checked as "1x", then "2x", then "3x". For
				// example "2x05 Title" goes to `seconda_stagione`, and entries with none of the
				// three are dropped.
				for (int i = 0; i < puntate.size(); i++)
					{

					if (puntate.get(i).contains("1x"))
						{

						prima_stagione.add(puntate.get(i));

						}
					else if (puntate.get(i).contains("2x"))
						{

						seconda_stagione.add(puntate.get(i));
						}
					else if (puntate.get(i).contains("3x"))
						{

						terza_stagione.add(puntate.get(i));
						}

					}

				img1 = (ImageView) findViewById(R.id.img_primastagione);
				img1.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						// `stagione` and `titolo` must be set before `showDialog`, because
						// `onPrepareDialog` reads them to fill the shared title dialog.
						stagione = prima_stagione;
						titolo = getResources().getString(R.string.prima_stagione_dialog_season);
						showDialog(LISTA_TITOLI);

						}
					});
				img2 = (ImageView) findViewById(R.id.img_secondastagione);
				img2.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						stagione = seconda_stagione;
						titolo = getResources().getString(R.string.seconda_stagione_dialog_season);
						showDialog(LISTA_TITOLI);

						}
					});
				img3 = (ImageView) findViewById(R.id.img_terzastagione);
				img3.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						stagione = terza_stagione;
						titolo = getResources().getString(R.string.terza_stagione_dialog_season);
						showDialog(LISTA_TITOLI);

						}
					});
				visual_banner();
				break;

			case NO_PUNTATA:
				showDialog(NO_PUNTATA);
				break;

			case ERRORE:
				showDialog(NO_CONNESSIONE);
				break;

				}
			};

		};

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.streaming);

		url = getResources().getString(R.string.controllo_puntata_streaming);
		testo_pagina = (TextView) findViewById(R.id.testo_streaming);
		c = this;

		// Created here but added to the layout only in `visual_banner`, so a failed fetch leaves
		// it unattached.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Managed dialogs are created once per id, so the fetch thread starts only on this first
		// show.
		showDialog(PRELEVA_PUNTATA);

		}

	private ArrayAdapter<String> createAdapter(List<String> stagione)
		{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_titoli, R.id.r_dialog_titolo,
				stagione)
			{

			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
				{
				Holder holder = null;
				if (convertView == null)
					{
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row_dialog_titoli, null);
					holder = new Holder();
					holder.titolo = (TextView) convertView.findViewById(R.id.r_dialog_titolo);

					convertView.setTag(holder);
					}
				else
					{
					holder = (Holder) convertView.getTag();
					}

				// Uses the `stagione` parameter captured by this adapter, not the activity field
				// that later clicks overwrite.
				holder.titolo.setText(stagione.get(position));

				convertView.setOnClickListener(new View.OnClickListener()
					{

					@Override
					public void onClick(View v)
						{
						// Before launching, the banner is reloaded and the page text shown while
						// the season images are hidden. `onLeaveApplication` reverses this.
						alert_titoli.dismiss();
						adView.setVisibility(View.VISIBLE);
						adView.loadAd(new AdRequest());
						testo_pagina.setVisibility(View.VISIBLE);
						img1.setVisibility(View.GONE);
						img2.setVisibility(View.GONE);
						img3.setVisibility(View.GONE);
						// The address uses the first four characters of the title, e.g. "1x05
						// Pilot" gives "1x05" plus ".mp4". A title shorter than four characters
						// makes `substring` throw.
						String url_puntata = "http://www.media-host.example/tvd_puntate/" + stagione.get(position).substring(0, 4) + ".mp4";

						// `mediaStream` receives the address inside a bundle stored under
						// "bundle_puntata", with the key "url_puntata".
						Bundle b = new Bundle();
						b.putString("url_puntata", url_puntata);

						Intent i = new Intent(c, mediaStream.class);
						i.putExtra("bundle_puntata", b);

						startActivity(i);

						}
					});

				return convertView;
				}
			};
		return adapter;
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		switch (id)
			{
		case PRELEVA_PUNTATA:
			pd1 = new ProgressDialog(c);
			pd1.setCancelable(false);
			pd1.setIndeterminate(true);
			pd1.setMessage(getResources().getString(R.string.streaming_controllo_puntata));
			prelevaPuntata prevela_puntata = new prelevaPuntata(handler, url);
			prevela_puntata.start();
			return pd1;

		case NO_PUNTATA:
			AlertDialog.Builder alert_nop = new AlertDialog.Builder(c);
			alert_nop.setTitle("ALERT");
			alert_nop.setCancelable(false);
			alert_nop.setMessage(getResources().getString(R.string.streaming_alert_testo));
			alert_nop.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{

				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					dialog.dismiss();
					// Both alert dialogs close the activity, since without episodes or a
					// connection there is nothing to show.
					finish();
					}
				});
			return alert_nop.create();

		case LISTA_TITOLI:
			// One dialog serves all three seasons, so its title and list are filled in
			// `onPrepareDialog` on each show instead of here.
			alert_titoli = new Dialog(this);
			alert_titoli.setContentView(R.layout.dialog_titoli);
			return alert_titoli;

		case NO_CONNESSIONE:
			AlertDialog.Builder alert_noconn = new AlertDialog.Builder(c);
			alert_noconn.setTitle("ALERT");
			alert_noconn.setCancelable(false);
			alert_noconn.setMessage(getResources().getString(R.string.errore_connessione));
			alert_noconn.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{

				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					dialog.dismiss();
					finish();
					}
				});
			return alert_noconn.create();

			}
		return null;

		}

	@Override
	protected void onPrepareDialog(int id, Dialog dial)
		{
		switch (id)
			{
		case LISTA_TITOLI:

			alert_titoli.setTitle(titolo);
			// A fresh adapter is built on every show, bound to whichever season list was chosen
			// last.
			adapter = createAdapter(stagione);
			list_titoli = (ListView) alert_titoli.findViewById(R.id.listView_titoli);
			list_titoli.setAdapter(adapter);

			break;
			}

		}

	// Admob------------------------------------------------------------------------------------

	private void visual_banner()
		{

		// Called from the `SI_PUNTATA` branch, which first attaches the banner and registers this
		// activity for its callbacks.
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ads_streaming);
		layout.addView(adView);
		adView.setAdListener(this);
		adView.loadAd(new AdRequest());

		}

	@Override
	public void onDismissScreen(Ad arg0)
		{
		}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1)
		{
		}

	@Override
	public void onLeaveApplication(Ad arg0)
		{
		// Restores the season chooser by hiding the banner and text and showing the three images
		// again.
		adView.setVisibility(View.GONE);
		testo_pagina.setVisibility(View.GONE);
		img1.setVisibility(View.VISIBLE);
		img2.setVisibility(View.VISIBLE);
		img3.setVisibility(View.VISIBLE);

		}

	@Override
	public void onPresentScreen(Ad arg0)
		{
		}

	@Override
	public void onReceiveAd(Ad ad)
		{
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		}

	/**
	 * Caches a title row's text view for reuse by recycled rows.
	 */
	public class Holder
		{
		TextView titolo;

		}

	}
