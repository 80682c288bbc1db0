/*
 * Shows a cast screen with an ad banner, text views whose web addresses become tappable links, a
 * blinking text that opens the chat activity, and thirteen image buttons. Each button loads a
 * title and a message from string resources into two fields, then asks for managed dialog FILM.
 * onCreateDialog reads those fields to build an alert. Both ways of closing that alert remove it,
 * so the next tap rebuilds it with new text. onDestroy releases the banner.
 */
package it.android.dev.thevampirediaries;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class cast extends optionMenu {
	/**
	 * Dialog id passed to showDialog, matched in onCreateDialog and given to removeDialog; all
	 * three must use the same value.
	 */
	private static final int FILM = 0;
	/**
	 * Message and title of the next dialog. The button handlers write them, and they are read only
	 * when onCreateDialog builds a new dialog.
	 */
	private String personaggio;
	private String nome;
	/**
	 * Kept as a field so onDestroy can destroy the banner created in onCreate.
	 */
	private AdView adView;
	/**
	 * The activity itself, stored so the anonymous listeners can reach it as a Context, since
	 * inside them this refers to the listener.
	 */
	private Context c;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cast);
		this.c=this;
		// The banner is built in code, appended to the layout_ads container and asked to load with
		// an empty AdRequest.
		this.adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
        // Each Linkify call scans the view's current text and turns only web URLs into tappable
        // links. The text comes from the layout, so these calls must follow setContentView.
        TextView nina_tw = (TextView) findViewById(R.id.ninia_twitter);
        Linkify.addLinks(nina_tw,Linkify.WEB_URLS);
        TextView paul_tw = (TextView) findViewById(R.id.paul_twitter);
        Linkify.addLinks(paul_tw,Linkify.WEB_URLS);
        TextView ian_tw = (TextView) findViewById(R.id.ian_twitter);
        Linkify.addLinks(ian_tw,Linkify.WEB_URLS);
        TextView candice_tw = (TextView) findViewById(R.id.candice_twitter);
        Linkify.addLinks(candice_tw,Linkify.WEB_URLS);
        TextView gillies_tw = (TextView) findViewById(R.id.gillies_twitter);
        Linkify.addLinks(gillies_tw,Linkify.WEB_URLS);
        TextView morgan_tw = (TextView) findViewById(R.id.morgan_twitter);
        Linkify.addLinks(morgan_tw,Linkify.WEB_URLS);
        TextView graham_tw = (TextView) findViewById(R.id.graham_twitter);
        Linkify.addLinks(graham_tw,Linkify.WEB_URLS);
        TextView kayla_tw = (TextView) findViewById(R.id.kayla_twitter);
        Linkify.addLinks(kayla_tw,Linkify.WEB_URLS);
        TextView malese_tw = (TextView) findViewById(R.id.malese_twitter);
        Linkify.addLinks(malese_tw,Linkify.WEB_URLS);
        TextView davis_tw = (TextView) findViewById(R.id.davis_twitter);
        Linkify.addLinks(davis_tw,Linkify.WEB_URLS);
        TextView trevino_tw = (TextView) findViewById(R.id.trevino_twitter);
        Linkify.addLinks(trevino_tw,Linkify.WEB_URLS);  
        TextView mcqeen_tw = (TextView) findViewById(R.id.mcqeen_twitter);
        Linkify.addLinks(mcqeen_tw,Linkify.WEB_URLS);
        TextView roering_tw = (TextView) findViewById(R.id.roering_twitter);
        Linkify.addLinks(roering_tw,Linkify.WEB_URLS);
        TextView testo_chat = (TextView) findViewById(R.id.text_chat);
        // The chat label runs the blink animation, and a tap on it starts the chat activity
        // through the stored Context.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
		testo_chat.startAnimation(animation);
        testo_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		 	    Intent myIntent = new Intent(c ,chat.class);
		        c.startActivity(myIntent);		 	   
			}
		});
        // Long toast hint from a string resource, shown each time onCreate runs.
        Toast.makeText(this, getResources().getString(R.string.clicca_personaggio), Toast.LENGTH_LONG).show();
		ImageButton button_elena = (ImageButton)findViewById(R.id.ImageButton1);
		button_elena.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Example: tapping ImageButton1 sets the message to nina_film and the title to
				// nina_nome_film. showDialog(0) then calls onCreateDialog only if no dialog with
				// id 0 is held by the activity.
				personaggio = getResources().getString(R.string.nina_film);					
				nome = getResources().getString(R.string.nina_nome_film);					
				showDialog(FILM);					
			}
		});
		
		ImageButton button_stefan= (ImageButton)findViewById(R.id.ImageButton2);
		button_stefan.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Clears both fields first. The two lines after it set them again before
				// showDialog, so the dialog never reads the nulls.
				azzera_var();
				personaggio = getResources().getString(R.string.weslay_film);	
				nome=getResources().getString(R.string.weslay_nome_film);
				showDialog(FILM);					
			}
		});
		
		ImageButton button_damon= (ImageButton)findViewById(R.id.ImageButton3);
		button_damon.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.somerhalder_film);
				nome=getResources().getString(R.string.somerhalder_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_caroline= (ImageButton)findViewById(R.id.ImageButton4);
		button_caroline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.candice_film);
				nome=getResources().getString(R.string.candice_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_elijah= (ImageButton)findViewById(R.id.ImageButton5);
		button_elijah.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.gilles_film);
				nome=getResources().getString(R.string.gilles_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_klaus= (ImageButton)findViewById(R.id.ImageButton6);
		button_klaus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.morgan_film);
				nome=getResources().getString(R.string.morgan_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_bonnie= (ImageButton)findViewById(R.id.ImageButton7);
		button_bonnie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.graham_film);
				nome=getResources().getString(R.string.graham_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_vicky= (ImageButton)findViewById(R.id.ImageButton8);
		button_vicky.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.ewell_film);
				nome=getResources().getString(R.string.ewell_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_annabelle= (ImageButton)findViewById(R.id.ImageButton9);
		button_annabelle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.malese_film);
				nome=getResources().getString(R.string.malese_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_alaric= (ImageButton)findViewById(R.id.ImageButton10);
		button_alaric.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.devis_film);
				nome=getResources().getString(R.string.devis_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_tyler= (ImageButton)findViewById(R.id.ImageButton11);
		button_tyler.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.trevino_film);
				nome=getResources().getString(R.string.trevino_nome_film);
				showDialog(FILM);			
				}
			});
		
		ImageButton button_jeremy= (ImageButton)findViewById(R.id.ImageButton13);
		button_jeremy.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.mcqeen_film);
				nome=getResources().getString(R.string.mcqeen_nome_film);
				showDialog(FILM);	
			}
		});
		
		ImageButton button_matt= (ImageButton)findViewById(R.id.ImageButton14);
		button_matt.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				azzera_var();
				personaggio=getResources().getString(R.string.roerig_film);
				nome=getResources().getString(R.string.roerig_nome_film);
				showDialog(FILM);				
			}
		});
	}
	/**
	 * Resets the title and message fields to null before a handler loads a new character's
	 * strings.
	 */
	protected void azzera_var() {
		personaggio=null;
		nome=null;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than FILM, so such ids get no dialog.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		
		switch(id) {
	
		case FILM:
				builder=new AlertDialog.Builder(this);
				// Title and message are copied from the fields at build time. A dialog the
				// activity still holds keeps these strings even if the fields change later.
				builder.setTitle(nome);
				builder.setMessage(personaggio)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Worked case: tap ImageButton3, press OK, then tap ImageButton4. Because
						// id 0 was removed, onCreateDialog runs again and shows the candice
						// strings instead of the somerhalder ones.
						dialog.dismiss();
						// drop the cached dialog so the next character gets a fresh one
						removeDialog(FILM);
										
					}
					
				});	        
				// Back cancels the dialog: drop it too, or the next character would show this one.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(FILM);
					}
				});
				// show creates and displays the alert here. The same instance is returned, so the
				// activity keeps it as the managed dialog for FILM until removeDialog is called.
				dialog=builder.show();
				
		default:
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the banner when the activity ends; the null check covers a destroy with no
		// banner assigned.
		if (adView != null)
			adView.destroy();
	}
}
