/*
 * Builds a settings and about screen entirely in code as a preference hierarchy of four
 * categories. It reads the nickname from the private preference file and three notification flags
 * from the default shared preferences to choose the starting summaries. The three checkboxes carry
 * keys, so the framework stores their values in the default shared preferences; their change
 * listeners rewrite the summary text, and the chat bar one also stops a service and sends a
 * broadcast. Every other entry only launches an intent when tapped: a mail client, a store page,
 * or read_file with a filename extra.
 */
package it.android.dev.thevampirediaries;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;
import android.widget.ListView;

public class preferences extends PreferenceActivity {
	private PreferenceScreen pref_screen;
	
	private String appVersion;
	
	private CheckBoxPreference pref2_4, pref2_5;
	
	/**
	 * Holds this activity for the service intent built inside a listener, where "this" would mean
	 * the listener.
	 */
	private Context c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
		LinearLayout l = new LinearLayout(this);
		c = this;
	    l.setOrientation(LinearLayout.VERTICAL);
	    
	    ListView lv=new ListView(this);
	    lv.setId(android.R.id.list);
	    l.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
	      LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		
		// The nickname shares the "MY_PREFERENCE" file that news uses for "More"; the checkbox
		// flags below come from the default shared preferences, where keyed preferences write.
		SharedPreferences dati_preference = getSharedPreferences("MY_PREFERENCE", MODE_PRIVATE);
		final String user = dati_preference.getString("nickname", "no_nickname");
	    
	    
	    SharedPreferences preference_0 = PreferenceManager.getDefaultSharedPreferences(this);
		// Each flag defaults to true when nothing is stored yet, matching the checked state set on
		// the boxes.
		boolean sel_pref2_4 = preference_0.getBoolean("suono_chat", true);
		boolean sel_pref2_3 = preference_0.getBoolean("suono_notifica", true);
		boolean sel_pref2_5 = preference_0.getBoolean("chat_notifica", true);
		
		//Creo lo schermo principale delle preference.
		pref_screen = getPreferenceManager().createPreferenceScreen(this);
		
		
		// Explicit orders sort categories on the screen, so the order-0 user data category comes
		// before those with order 1 and 2.
		PreferenceCategory pref_cat=new PreferenceCategory(this);
	    pref_cat.setTitle(getResources().getString(R.string.applicazione));
	    pref_cat.setOrder(1);

		Preference pref_0 = new Preference(this);
		pref_0.setTitle(R.string.app_name);
		// If the lookup fails, appVersion stays null and string concatenation makes the summary
		// "Versione null".
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		pref_0.setSummary("Versione " + appVersion);

		Preference pref_1 = new Preference(this);
		pref_1.setTitle(getResources().getString(R.string.autore));
		pref_1.setSummary(getResources().getString(R.string.autore_summery));
		// A preference with an intent starts it when tapped, so these entries need no click
		// listener.
		Intent i_pref_1 = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example"));
		pref_1.setIntent(i_pref_1);

		Preference pref_2 = new Preference(this);
		pref_2.setTitle("Change Logs");
		pref_2.setSummary(getResources().getString(R.string.changelog_summery));
		// read_file learns which document to show from the "filename" extra; change_log, eula,
		// dati and faq are the values used on this screen.
		Intent i_pref_2 = new Intent(this, read_file.class);
		i_pref_2.putExtra("filename", "change_log");
		pref_2.setIntent(i_pref_2);
		
		Preference pref_3 = new Preference(this);
		pref_3.setTitle("EULA");
		pref_3.setSummary(getResources().getString(R.string.licenza_uso_summery));
		Intent i_pref_3 = new Intent(this, read_file.class);
		i_pref_3.putExtra("filename", "eula");
		pref_3.setIntent(i_pref_3);

		Preference pref_4 = new Preference(this);
		pref_4.setTitle(getResources().getString(R.string.supporto_tecnico));
		pref_4.setSummary(getResources().getString(R.string.supporto_tecnico_summery));
		Intent i_pref_4 = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example"));
		pref_4.setIntent(i_pref_4);
		
		Preference pref_5 = new Preference(this);
		pref_5.setTitle("Feedback");
		pref_5.setSummary(getResources().getString(R.string.feedback_summery));
		Intent i_pref_5 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=it.android.dev.thevampirediaries"));
		pref_5.setIntent(i_pref_5);
		
		Preference pref2_1 = new Preference(this);
		pref2_1.setTitle(getResources().getString(R.string.copyright));
		pref2_1.setSummary(getResources().getString(R.string.copyright_summery));
		Intent i_dati = new Intent(this, read_file.class);
		i_dati.putExtra("filename", "dati");
		pref2_1.setIntent(i_dati);
		
		Preference pref2_2 = new Preference(this);
		pref2_2.setTitle("F.A.Q.");
		pref2_2.setSummary("Frequently Asked Questions");
		Intent i_faq = new Intent(this, read_file.class);
		i_faq.putExtra("filename", "faq");
		pref2_2.setIntent(i_faq);
		
		// Credit entries have only a title and summary and no intent, so tapping them does
		// nothing.
		Preference pref2_6 = new Preference(this);
		pref2_6.setTitle(getResources().getString(R.string.betatester_about));
		pref2_6.setSummary("Marta (aka TESTER01)");
		
		Preference pref2_7 = new Preference(this);
		pref2_7.setTitle(getResources().getString(R.string.traduttrice_about));
		pref2_7.setSummary("Laura");
		
		//DATI
		PreferenceCategory pref_cat3=new PreferenceCategory(this);
	    pref_cat3.setTitle(getResources().getString(R.string.tuoi_dati));
	    pref_cat3.setOrder(0);
	    
		Preference pref3_3 = new Preference(this);
		// "no_nickname" is the default given to getString above, so it means no nickname was ever
		// saved, and a placeholder title is shown.
		if (user.equals("no_nickname")) {
			pref3_3.setTitle(getResources().getString(R.string.no_utente));
			pref3_3.setSummary(getResources().getString(R.string.no_utente_summery));
		}else{
			// A saved nickname "nick" appears as "NICK" with a summary marking it as the user's
			// name.
			pref3_3.setTitle(user.toUpperCase());
			pref3_3.setSummary(getResources().getString(R.string.tuo_user));
		}	
		
		//PERSONALIZZAZIONE
		PreferenceCategory pref_cat2=new PreferenceCategory(this);
		pref_cat2.setTitle(getResources().getString(R.string.nuovi_contenuti));
	    pref_cat2.setOrder(1);
	    
		CheckBoxPreference pref2_3 = new CheckBoxPreference(this);
		pref2_3.setTitle(getResources().getString(R.string.tipo_notifica));
		// The summary follows the stored flag, so a saved false for suono_notifica opens with the
		// vibrate-only text.
		if (sel_pref2_3) {
			pref2_3.setSummary(getResources().getString(R.string.notifica_summery));
		}else{
			pref2_3.setSummary(getResources().getString(R.string.notifica_summery_vibra));
		}
		// The key ties this box to the same "suono_notifica" value read above, so changes are
		// stored there.
		pref2_3.setKey("suono_notifica");
		pref2_3.setChecked(true);
		// Returning true accepts the change so the framework stores it; the listener itself only
		// swaps the summary to match the new value.
		pref2_3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean)newValue;
                if (!value) {
                	preference.setSummary(getResources().getString(R.string.notifica_summery_vibra));
                }else{
                	preference.setSummary(getResources().getString(R.string.notifica_summery));
                }
                return true;
			}
        });	
		
		// Same pattern as the previous box, for "suono_chat" with its own pair of summaries.
		pref2_4 = new CheckBoxPreference(this);
		pref2_4.setTitle(getResources().getString(R.string.notifica_chats));
		if (sel_pref2_4) {
			pref2_4.setSummary(getResources().getString(R.string.notifica_chats_summery));
		}else{
			pref2_4.setSummary(getResources().getString(R.string.notifica_chats_summery_vibra));
		}
		pref2_4.setKey("suono_chat");
		pref2_4.setChecked(true);
		pref2_4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean)newValue;
                if (!value) {
                	preference.setSummary(getResources().getString(R.string.notifica_chats_summery_vibra));
                }else{
                	preference.setSummary(getResources().getString(R.string.notifica_chats_summery));
                }
                return true;
			}
        });	
		
		pref2_5 = new CheckBoxPreference(this);
		pref2_5.setTitle(getResources().getString(R.string.notifica_chat_barra));
		if (sel_pref2_5) {
			pref2_5.setSummary(getResources().getString(R.string.notifica_chat_barra_summery_si));
		}else{
			pref2_5.setSummary(getResources().getString(R.string.notifica_chat_barra_summery_no));
		}
		pref2_5.setKey("chat_notifica");
		pref2_5.setChecked(true);
		// Unchecking also stops vampireServiceChat_B; in both directions the INTRO_START_SERVICE
		// broadcast is sent afterwards.
		pref2_5.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean value = (Boolean)newValue;
                if (!value) {
                	preference.setSummary(getResources().getString(R.string.notifica_chat_barra_summery_no));
                	Intent stopservice_B = new Intent(c, vampireServiceChat_B.class);
    				stopService(stopservice_B);
                }else{
                	preference.setSummary(getResources().getString(R.string.notifica_chat_barra_summery_si));
                }
                Intent restartservice = new Intent("it.android.dev.thevampirediaries.INTRO_START_SERVICE");
     			sendBroadcast(restartservice);
                return true;
			}
        });	
		
		
		//APPLICAZIONI
		PreferenceCategory pref_cat4=new PreferenceCategory(this);
		pref_cat4.setTitle(getResources().getString(R.string.altreapp_about));
	    pref_cat4.setOrder(2);
	    
	    Preference pref4_1 = new Preference(this);
		pref4_1.setTitle(getResources().getString(R.string.csbfake_about));
		pref4_1.setSummary(getResources().getString(R.string.csbfake_summery));
		Intent i_pref4_1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=it.android.mio.csbfake"));
		pref4_1.setIntent(i_pref4_1);
		
		Preference pref4_2 = new Preference(this);
		pref4_2.setTitle(getResources().getString(R.string.infoc_about));
		pref4_2.setSummary(getResources().getString(R.string.infoc_summery));
		Intent i_pref4_2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=it.android.infoconsumatori"));
		pref4_2.setIntent(i_pref4_2);
		
		Preference pref4_3 = new Preference(this);
		pref4_3.setTitle(getResources().getString(R.string.applicazioni_about));
		pref4_3.setSummary(getResources().getString(R.string.applicazioni_summery));
		Intent i_pref4_3 = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example"));
		i_pref4_3.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.applicazioni_preventivo_titolo));
	    i_pref4_3.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.applicazioni_preventivo_testo));
		// The mail intent is wrapped in a chooser titled with the subject string; the subject and
		// body extras sit on the inner intent.
		pref4_3.setIntent(Intent.createChooser(i_pref4_3, getResources().getString(R.string.applicazioni_preventivo_titolo)));
		
			
		//Collego le varie Preference
		pref_screen.addPreference(pref_cat);
			pref_cat.addPreference(pref_0);
			pref_cat.addPreference(pref_1);
			pref_cat.addPreference(pref_2);
			pref_cat.addPreference(pref_3);
			pref_cat.addPreference(pref_4);
			pref_cat.addPreference(pref_5);
			pref_cat.addPreference(pref2_1);
			pref_cat.addPreference(pref2_2);
			pref_cat.addPreference(pref2_6);
			pref_cat.addPreference(pref2_7);
		pref_screen.addPreference(pref_cat2);
			pref_cat2.addPreference(pref2_3);
			pref_cat2.addPreference(pref2_4);
			pref_cat2.addPreference(pref2_5);
		pref_screen.addPreference(pref_cat3);
			pref_cat3.addPreference(pref3_3);
		pref_screen.addPreference(pref_cat4);
			pref_cat4.addPreference(pref4_1);
			pref_cat4.addPreference(pref4_2);
			pref_cat4.addPreference(pref4_3);
			
		// Showing the screen is the last step, after the whole tree has been built and linked.
		setPreferenceScreen(pref_screen);
		
	} 

}
