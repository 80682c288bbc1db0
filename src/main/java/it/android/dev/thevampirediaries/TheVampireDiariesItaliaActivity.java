/*
 * Shows the main screen: the layout, a banner ad, and image buttons that either start other
 * activities or show one of four dialogs by id. A version check runs from onCreate and from every
 * onResume: controllo_versione starts a prelevaRelease with the handler field, and the handler
 * compares the web version it receives with the installed versionName through versione_nuova. Only
 * a newer web version shows the VERSIONE dialog, which cannot be cancelled and whose button opens
 * the store page and finishes the activity.
 */
package it.android.dev.thevampirediaries;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class TheVampireDiariesItaliaActivity extends optionMenu {
	
	/**
	 * Used inside the anonymous listeners, where this would be the listener rather than the
	 * activity.
	 */
	private Context context=this;
	private AdView adView;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so they must stay distinct.
	 */
	private static final int VERSIONE = 0;
	private static final int FEEDBACK = 1;
	private static final int FACEBOOK = 2;
	private static final int TWITTER = 3;
	private static final int PAYPAL = 4;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        
        // At first launch onCreate and then onResume both run, so two version checks start.
        controllo_versione();
        
        //================= INIZIO CODICE PER INSERIMENTO ADS ==================
        // Crea l'adView.
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        // layout_ads must be a LinearLayout in R.layout.main or the cast throws; the banner is
        // appended after any views it already holds.
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
         //================= FINE CODICE PER INSERIMENTO ADS ====================
        
        ImageButton button_cast=(ImageButton)findViewById(R.id.button_cast);
		// Each of the seven navigation buttons starts its activity with an explicit intent and no
		// extras.
		button_cast.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,cast.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_serie=(ImageButton)findViewById(R.id.button_laserie);
		button_serie.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,laserie.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_foto=(ImageButton)findViewById(R.id.button_foto);
		button_foto.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,foto.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_news=(ImageButton)findViewById(R.id.button_news);
		button_news.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,news.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_streaming=(ImageButton)findViewById(R.id.button_streaming);
		button_streaming.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,streaming.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_chat=(ImageButton)findViewById(R.id.button_chat);
		button_chat.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,chat.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_eshop=(ImageButton)findViewById(R.id.button_eshop);
		button_eshop.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				Intent intent= new Intent(context,eshop.class);
				startActivity(intent);
			}
		});
		
		ImageButton button_votaci=(ImageButton)findViewById(R.id.button_bottom_votaci);
		button_votaci.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				// The four bottom buttons only show a dialog; the link behind each opens only when
				// the user presses OK.
				showDialog(FEEDBACK);
			}
		});
		
		ImageButton button_tipiace=(ImageButton)findViewById(R.id.button_bottom_tipiace);
		button_tipiace.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				showDialog(FACEBOOK);
			}
		});
		
		ImageButton button_donazioni=(ImageButton)findViewById(R.id.button_bottom_paypal);
		button_donazioni.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				showDialog(PAYPAL);
			}
		});
		
		ImageButton button_twitter=(ImageButton)findViewById(R.id.button_bottom_twitter);
		button_twitter.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View arg0) {
				showDialog(TWITTER);
			}
		});
    }
    
    /* ---------------------------------- CONTROLLO VERSIONE ---------------------------------*/
    
    private void controllo_versione(){		
		// Hands over the handler and the controllo_release string; handleMessage below reads arg1
		// 3 as success with the version text in obj, and -2 as a read error.
		new prelevaRelease(handler,context.getResources().getString(R.string.controllo_release)).start();
	}
    
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * call showDialog even when the message comes from another thread.
     */
    Handler handler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) { 
			// Any arg1 other than 3 or -2 is ignored.
			switch(msg.arg1){
			case 3: // versione letta con successo
				String versione_app = getCurrentVersion(context);
				// obj must be a String here, or the cast throws.
				String versione_web = (String) msg.obj;
				
				// Only a newer web version shows the dialog.
				if(versione_nuova(versione_web, versione_app)) showDialog(VERSIONE);
				break;
			case -2: // errore di lettura
				Log.e("TVD VERSIONE","Errore lettura");
				break;
			}
		}
	};
	
	/**
	 * Compares two versions such as "2.1" number by number, so "2.10" is newer than "2.9" and
	 * "2.1.0" is the same as "2.1". Text that is no version is never newer.
	 */
	private boolean versione_nuova(String web, String app) {
		String[] w = web.trim().split("\\."), a = app.trim().split("\\.");
		try {
			for (int i = 0; i < Math.max(w.length, a.length); i++) {
				// A missing part counts as 0: web "2.1.1" against app "2.1" reaches i=2 with 1 - 0
				// = 1 and returns true.
				int diff = (i < w.length ? Integer.parseInt(w[i]) : 0) - (i < a.length ? Integer.parseInt(a[i]) : 0);
				if (diff != 0)
					return diff > 0;
			}
		} catch (NumberFormatException e) {	}
		// Reached when every part is equal or a part fails to parse.
		return false;
	}
	
	/**
	 * Returns the installed versionName, or an empty string if the lookup fails; an empty app
	 * version splits to one blank part, parseInt throws in versione_nuova, and no dialog is shown.
	 */
	public String getCurrentVersion(Context context) {
	    String version = "";
	    PackageInfo pacchetto;
	    try {
	        pacchetto = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pacchetto.versionName;
	    } catch (PackageManager.NameNotFoundException e){	}
	    return version;
	}
	
	/**
	 * The platform calls this only the first time an id is shown and reuses the returned dialog
	 * afterwards, so each builder runs once per id; an id outside the switch returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	  AlertDialog dialog = null;
	  AlertDialog.Builder builder;
	  
	  switch(id) {
	  case VERSIONE:
		  	builder = new AlertDialog.Builder(this);
			  builder.setTitle("ALERT");
			  builder.setMessage(getResources().getString(R.string.no_versione));
			  // Back cannot dismiss it, so the only way out is OK, which opens the store page and
			  // finishes this activity.
			  builder.setCancelable(false);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								//non serve un if essendo un dialog che compare solo se c'è un update disponibile
								Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("https://market.android.com/details?id=it.android.dev.thevampirediaries"));
								startActivity(i);
								finish();
							}
					  	});
				dialog = builder.create();
	      break;
	    case FEEDBACK:
	    	builder = new AlertDialog.Builder(this);
			builder.setTitle("FEEDBACK");
			builder.setMessage(getResources().getString(R.string.alert_feedback));
			// Cancelable, so Back closes it without opening anything; the same holds for the three
			// dialogs below.
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// The market: scheme needs a store app installed. Without one,
							// the store's web page opens.
							Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=it.android.dev.thevampirediaries"));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://market.android.com/details?id=it.android.dev.thevampirediaries")));
							}
						}
				  	});
			dialog = builder.create();
	      break;
	    case FACEBOOK:
	    	builder = new AlertDialog.Builder(this);
			builder.setTitle("FACEBOOK");
			builder.setMessage(getResources().getString(R.string.alert_facebook));
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							
							Intent facebook=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/TheVampireDiariesApp"));
							startActivity(facebook);
						}
					});
				dialog = builder.create();
	      break;
	    case PAYPAL:
	      builder = new AlertDialog.Builder(this);
			builder.setTitle("PAYPAL");
			builder.setMessage(getResources().getString(R.string.alert_paypal));
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							
							Intent paypal = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
							startActivity(paypal);
						}
				  	});
			dialog = builder.create();
	      break;
	    case TWITTER:
	    	builder = new AlertDialog.Builder(this);
			builder.setTitle("TWITTER");
			builder.setMessage(getResources().getString(R.string.alert_twitter));
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							
							// Setting the data here has the same effect as passing the Uri to the
							// constructor, as the other dialogs do.
							Intent twitter=new Intent(Intent.ACTION_VIEW);
							twitter.setData(Uri.parse("http://twitter.com/example_dev"));
							startActivity(twitter);
						}
					});
				dialog = builder.create();
	      break;
	  }
	  return dialog;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// Runs the check on every return to the screen, so a version published while the app was
		// in the background is still reported.
		controllo_versione();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView stays null only if onCreate never reached its assignment; destroy releases the
		// banner when the activity ends.
		if (adView != null)
			adView.destroy();
	}
}
