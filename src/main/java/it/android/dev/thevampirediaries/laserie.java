/*
 * Shows the seasons screen: a banner ad, a blinking chat link that opens the chat activity, and
 * three season buttons that share one episode dialog. Seasons one and two fill the title,
 * description and video arrays from string resources, while season three reads them from the
 * database. Each button fills these fields before calling showDialog. onCreateDialog builds the
 * dialog, and onPrepareDialog sets its title and list from whatever the arrays hold at that
 * moment. Tapping a row opens visual_puntata with that episode's title, text and video.
 */
package it.android.dev.thevampirediaries;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class laserie extends optionMenu {
	
  	private final Context context=this;
  	/**
  	 * These three arrays are parallel, so index i in each is the same episode; the dialog reads
  	 * them by row position.
  	 */
  	private String[] array_titoli;
  	private String[] array_descrizioni;
	private String[] array_video;
	/**
	 * The one dialog instance that onCreateDialog makes; onPrepareDialog and each row's click
	 * handler use it to set the title, find the list and dismiss.
	 */
	private Dialog alert_titoli;
	private String titolo_dialog;
	private AdView adView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.laserie);
		
		adView = new AdView(this, AdSize.BANNER,"YOUR_ADMOB_PUBLISHER_ID");
	    LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
		layout.addView(adView);
	    adView.loadAd(new AdRequest());
		
	    TextView testo_chat = (TextView) findViewById(R.id.text_chat);
	    Animation animation = AnimationUtils.loadAnimation(this,R.anim.blink);
	    testo_chat.startAnimation(animation);
	    
	    testo_chat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,chat.class);
				startActivity(intent);
			}
		});
	    
	    ImageButton buttom_prima_serie = (ImageButton) findViewById(R.id.img_primastagione);
		buttom_prima_serie.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				array_titoli=getResources().getStringArray(R.array.array_titoli_serie_prima);
				array_descrizioni=getResources().getStringArray(R.array.array_descrizioni_serie_prima);
				array_video=getResources().getStringArray(R.array.array_video_1_serie);
				titolo_dialog=getResources().getString(R.string.puntate_stagione1);
				// The arrays and title must be set before this call, because onPrepareDialog reads
				// them.
				showDialog(LISTA_TITOLI);
			}
		});
		
		ImageButton buttom_seconda_serie = (ImageButton) findViewById(R.id.img_secondastagione);
		buttom_seconda_serie.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				array_titoli=getResources().getStringArray(R.array.array_titoli_serie_seconda);
				array_descrizioni=getResources().getStringArray(R.array.array_descrizioni_serie_seconda);
				array_video=getResources().getStringArray(R.array.array_video_2_serie);
				titolo_dialog=getResources().getString(R.string.puntate_stagione2);
				showDialog(LISTA_TITOLI);
			}
		});
		
		ImageButton buttom_terza_serie = (ImageButton) findViewById(R.id.img_terzastagione);
		buttom_terza_serie.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				// Unlike the other two seasons, the data comes from the database.
				preleva_3serie();
				showDialog(LISTA_TITOLI);
			}
		});
		
		
	}
	
	/**
	 * Copies every row of the cursor into the three arrays in cursor order, by the columns
	 * titolos, testos and videos. The arrays are sized by the row count, so a cursor with 3 rows
	 * gives arrays of length 3 filled at indexes 0 to 2. With no rows the arrays are empty and the
	 * title keeps its earlier value, since it is set only inside the loop.
	 */
	private void preleva_3serie(){
		   GestioneDB db = new GestioneDB(this);
		   db.OpenDB();
		   Cursor cursore_3serie=db.select_3serie(0);
		   
		   array_titoli=new String[cursore_3serie.getCount()];
		   array_descrizioni=new String[cursore_3serie.getCount()];
		   array_video=new String[cursore_3serie.getCount()];

		   int t=0;
			 while(cursore_3serie.moveToNext()){
				 array_titoli[t]=cursore_3serie.getString(cursore_3serie.getColumnIndex("titolos"));
				 array_descrizioni[t]=cursore_3serie.getString(cursore_3serie.getColumnIndex("testos"));
				 array_video[t]=cursore_3serie.getString(cursore_3serie.getColumnIndex("videos"));
				
				t++;
				 titolo_dialog=getResources().getString(R.string.puntate_stagione3);
			}
			 
		db.CloseDB();
		cursore_3serie.close();
	}
	
	/**
	 * Only inflates the dialog layout; the title and list are filled in onPrepareDialog, so the
	 * same dialog can serve all three seasons.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LISTA_TITOLI:
			alert_titoli = new Dialog(laserie.this);
			alert_titoli.setContentView(R.layout.dialog_titoli);
			return alert_titoli;
		default:
			return null;
		}
	}
	
	
	private final static int LISTA_TITOLI = 0;	
	/**
	 * Runs before each showing, so the list is rebuilt from the arrays of the season just chosen.
	 */
	protected void onPrepareDialog(int id,Dialog dialog){
		switch(id){
			case LISTA_TITOLI:
				
				alert_titoli.setTitle(titolo_dialog);
				
				ListView list_titoli= (ListView) alert_titoli.findViewById(R.id.listView_titoli);

				// getView inflates row_dialog_titoli itself, and array_titoli gives the row count
				// and the text.
				ArrayAdapter adapta_elenco_titoli = new ArrayAdapter(laserie.this, R.layout.dialog_titoli, R.id.r_dialog_titolo, array_titoli) {
					public View getView(final int position, View convertView, ViewGroup parent) {

						ViewHolder holder = null;
						// A recycled row already carries its holder in its tag, so findViewById
						// runs only for new rows.
						if (null == convertView) {
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = inflater.inflate(R.layout.row_dialog_titoli,null);
							holder = new ViewHolder();
							holder.titolo_holder = (TextView) convertView.findViewById(R.id.r_dialog_titolo);
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}
						holder.titolo_holder.setText(array_titoli[position]);
						// The listener is set again on each bind, so a recycled row opens the
						// episode at its current position.
						convertView.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								alert_titoli.dismiss();
								Bundle bundle = new Bundle();
								bundle.putString("titolo_puntata", array_titoli[position]);
								bundle.putString("testo_puntata",	array_descrizioni[position]);
								bundle.putString("video_puntata",	array_video[position]);
								
								Intent intent = new Intent(context, visual_puntata.class);
								// The three strings travel as one nested Bundle under
								// "dati_puntata".
								intent.putExtra("dati_puntata", bundle);
								startActivity(intent);

							}
						});

						return convertView;
					}
				};
				list_titoli.setAdapter(adapta_elenco_titoli);
				break;
			default:
            break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the banner created in onCreate.
		if (adView != null)
			adView.destroy();
	}
	
	/* Class ViewHolder */
	public class ViewHolder {
		TextView titolo_holder;
	}
	
}
