/*
 * Shows one news item passed in the "dati_news" bundle extra, loads its comments on a background
 * thread and lets the user read them or post a new one. The fetch and publish threads report back
 * through the shared handler with a result code in msg.arg1, and handleMessage updates the
 * underlined comment label and its click action to match. Dialogs go through showDialog:
 * onCreateDialog builds each one, and onPrepareDialog refreshes the list adapter or starts the
 * publish thread each time one is shown. Posting needs a nickname stored in the "MY_PREFERENCE"
 * preferences. Without one, a registrazione is started and its outcome arrives on the same
 * handler.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class visual_news extends Activity{
	private int id_news;
	/**
	 * User id sent with each comment, filled from preferences by controlloUser or from a
	 * successful registration message.
	 */
	private int id_user;
	private String url;
	private String url_addcommento;
	/**
	 * EditText of the write dialog. It is assigned when publish is pressed, read in
	 * onPrepareDialog to send the text, and cleared after a successful post.
	 */
	private EditText commento;
	/**
	 * Last fetched comments, used both for the count shown on the label and as the backing list of
	 * the comments adapter.
	 */
	private ArrayList<DatiCommenti> feeds;
	private TextView commenti;
	private ListView list;
	private ArrayAdapter<DatiCommenti> adapter;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	protected static final int COMMENTI = 0;
	protected static final int SCRIVI_COMMENTO = 2;
	protected static final int OK_REGISTRAZIONE = 4;
	protected static final int VERIFICA_INSERT_COMMENTO = 5;
	private Context context = this;
	/**
	 * Counts automatic retries after a failed comment fetch; it is reset to 0 once the error text
	 * is shown.
	 */
	private int i;
	private registrazione r;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visual_news);
		
		//inizializzo variabili
		url = this.getResources().getString(R.string.leggi_commenti);
		url_addcommento = this.getResources().getString(R.string.add_commento);
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		
		final TextView titolo = (TextView) findViewById(R.id.titolo_news);
		final TextView testo = (TextView) findViewById(R.id.testo_news);
		TextView testo_chat = (TextView) findViewById(R.id.text_chat);
		
		Animation mBlinkAnimation;				//animazione lampeggiante della scritta chat
		mBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink); 
		testo_chat.startAnimation(mBlinkAnimation);
		
		testo_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent (context,chat.class);
				startActivity(intent);	
			}
		});
		
		commenti = (TextView) findViewById(R.id.textCommenti);
		
		final Button button_video = (Button) findViewById(R.id.button_video_news);
		button_video.setText(this.getResources().getString(R.string.guarda_video));
		
		// The launching Intent must carry this bundle, since titolo_news, testo_news, id_news and
		// video_news are all read from it.
		final Bundle bundle = this.getIntent().getBundleExtra("dati_news");
		
		//Imposto titolo e testo per l'activity
		titolo.setText(bundle.getString("titolo_news"));
		testo.setText(bundle.getString("testo_news"));
		
		id_news = bundle.getInt("id_news");
		
		//avvio thread per prelevare i commenti
		new prelevaCommenti(handler,id_news,url).start();
		
		Linkify.addLinks(testo, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);	//Linkify per i link nell'articolo
		
		// The literal "no" marks a news item without video; only otherwise is the button shown and
		// wired.
		if(! bundle.getString("video_news").equals("no")) {
			button_video.setVisibility(View.VISIBLE);
			button_video.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String video_path = bundle.getString("video_news");
					Uri uri = Uri.parse(video_path);

					uri=Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app for the vnd.youtube scheme: the link opens as given.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video_path)));
					}
				}
			});
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there even though worker threads send the
	 * messages; msg.arg1 selects the case.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final ProgressBar progress = (ProgressBar) findViewById(R.id.progressLoading);
			// Each result ends a pending load, so the spinner is hidden before the code is
			// examined.
			progress.setVisibility(View.GONE);
			switch(msg.arg1) {
			
			case -1: 					//se prelevaCommenti incontra un errore
				// With i starting at 0, the first two failures each restart the fetch (i becomes
				// 1, then 2). The third failure resets i and shows the error text, which the user
				// can tap to try again.
				if(i<=1) {
					new prelevaCommenti(handler,id_news,url).start();
					i++;
				}
				else {
					i=0;
					setUndelineText(getResources().getString(R.string.commento_errore));
					commenti.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg1) {
							String s = new StringBuilder().append(getResources().getString(R.string.commenti)).append(" ").toString();
							setUndelineText(s);
							progress.setVisibility(View.VISIBLE);
							new prelevaCommenti(handler,id_news,url).start();
						}
					});
				}
				break;
				
			case 1: 					//se prelevaCommenti è andato a buon fine
				feeds = (ArrayList<DatiCommenti>) msg.obj;
				// For 5 comments the label reads the commenti string followed by " 5", and tapping
				// it opens the list dialog.
				setUndelineText(new StringBuilder().append(getResources().getString(R.string.commenti)).append(" ").append(Integer.toString(feeds.size())).toString());
				commenti.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						showDialog(COMMENTI);		//dialog con i commenti
						
					}
				});
				break;
				
			case -2: 					//se non ci sono commenti
				// With no comments the label shows 0. Tapping it skips the empty list and goes
				// straight to writing, or to registration if no nickname is stored.
				setUndelineText(new StringBuilder().append(getResources().getString(R.string.commenti)).append(" ").append("0").toString());
				commenti.setOnClickListener(new View.OnClickListener() {		
					
					@Override
					public void onClick(View arg0) {
						if(controlloUser(context)) {
							showDialog(SCRIVI_COMMENTO);
						}
						else
							r = new registrazione(context,handler);
					}
				});
				break;
				
				
			case 4: 					//se ho inserito correttamente il commento
				dismissDialog(VERIFICA_INSERT_COMMENTO);
				ShowToast(context,getResources().getString(R.string.commento_pubblicato)).show();
				// The count is dropped while the list is fetched again, so the new comment is
				// included.
				String s = new StringBuilder().append(getResources().getString(R.string.commenti)).append(" ").toString();
				setUndelineText(s);
				progress.setVisibility(View.VISIBLE);
				new prelevaCommenti(handler,id_news,url).start();
				// showDialog reuses the write dialog, so its text is cleared here to leave it
				// empty next time.
				commento.setText("");
				break;
				
			case -4: 					//se ho un errore di connessione
				dismissDialog(VERIFICA_INSERT_COMMENTO);
				ShowToast(context,getResources().getString(R.string.errore_connessione)).show();
				// The write dialog is reopened with the typed text still in it, so the user can
				// send again.
				showDialog(SCRIVI_COMMENTO);
								 
				break;
			case 2:						//se la registrazione dell'user e' corretta
				r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
				// The new id and nickname are saved so controlloUser succeeds from now on;
				// OK_REGISTRAZIONE then leads to the write dialog.
				id_user = msg.getData().getInt("id_user");
				String nickname = msg.getData().getString("nickname");
				memoNickname(context,nickname,id_user);
				showDialog(OK_REGISTRAZIONE);
				break;
				
			case -3: 					//se c'e' un errore di connessione durante la registrazione dell'user
				r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
				ShowToast(context,getResources().getString(R.string.errore_connessione)).show();
				// On a connection error, as on a taken nickname below, the registration form is
				// shown again for another try.
				r.showDialog(r.REG);
				break;
				
			case 3: 					//se il nickname usato dall'utente e' gia' esistente
				r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
				ShowToast(context,getResources().getString(R.string.registrazione_nick_occupato)).show();
				r.showDialog(r.REG);
				break;
			}
		}
		
		// Underlines the whole text so the label reads as a link; every label change goes through
		// here.
		private void setUndelineText(String s) {
			SpannableString content = new SpannableString(s);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			commenti.setText(content);
		}
	};
	
	//creo e visualizzo il dialog richiesto dal bottone
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    
		// Runs only the first time an id is shown; later showDialog calls reuse the same dialog.
		switch (id) {
	    
	    case COMMENTI:
	        dialog = new Dialog(this);
	        dialog.setTitle(this.getResources().getString(R.string.commenti));
	        dialog.setContentView(R.layout.visual_commenti);
	        
	        Button pulsante_commento = (Button) dialog.findViewById(R.id.button_scrivi_commento);
	    	final Dialog dialog_commenti = dialog;
	    	pulsante_commento.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog_commenti.dismiss();
					// The list is closed first, then the user either writes or registers,
					// depending on whether a nickname is stored.
					if(controlloUser(context)) {
						showDialog(SCRIVI_COMMENTO);
					}
					else
						r = new registrazione(context,handler);
					
				}
			});
	        break;
	        
	    case SCRIVI_COMMENTO:
	    	final Dialog dialog_scrivi_comm = new Dialog(this);
	    	dialog_scrivi_comm.setTitle(this.getResources().getString(R.string.inserisci_commento));
	    	dialog_scrivi_comm.setContentView(R.layout.dialog_scrivi_commento);
	    	Button button_pubblica_commento = (Button) dialog_scrivi_comm.findViewById(R.id.button_pubblica_commento);
	    	button_pubblica_commento.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					commento = (EditText) dialog_scrivi_comm.findViewById(R.id.commento);
					
					//se il testo del commento ha al massimo 3 caratteri
					if(commento.getText().length() <= 3) {
						ShowToast(context,getResources().getString(R.string.commento_corto)).show();
					}
					
					//se il commento e' corretto nella sua lunghezza
					else {
						hideInput(context,v);
						dialog_scrivi_comm.dismiss();
						// Showing this dialog is what starts the publish thread, in
						// onPrepareDialog.
						showDialog(VERIFICA_INSERT_COMMENTO);
					}
					
				}
			});
	    	dialog = dialog_scrivi_comm;
	        break;
	        
	    case OK_REGISTRAZIONE:
	    	r.dismissDialog(r.REG);
	    	AlertDialog.Builder dialog_ok_reg = new AlertDialog.Builder(this);
	    	dialog_ok_reg.setTitle("ALERT");
	    	dialog_ok_reg.setMessage(this.getResources().getString(R.string.registrazione_ok));
	    	dialog_ok_reg.setCancelable(false);
	    	dialog_ok_reg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    		showDialog(SCRIVI_COMMENTO);
		    	}});
		    dialog = dialog_ok_reg.create();
		    break;
		    
	    case VERIFICA_INSERT_COMMENTO:
	    	// Indeterminate and not cancelable; handler codes 4 and -4 dismiss it.
	    	dialog = ProgressDialog.show(this,null,getResources().getString(R.string.commento_inserting), true,false);
	    	break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		switch(id) {
		case COMMENTI:			//quando preparo il dialog dei commenti
			list = (ListView) dialog.findViewById(R.id.listView_commenti);
			// A new adapter is built each time the list opens, so it reflects the current feeds.
			adapter = new ArrayAdapter<DatiCommenti>(this,R.layout.visual_commenti, R.id.titolo_commento,feeds) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					HolderCommenti holder;
					// Rows are inflated once and then recycled. The holder keeps their two
					// TextViews so the lookups aren't repeated.
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.row_lista_commenti, null);
						holder = new HolderCommenti();
						holder.titolo_c = (TextView) convertView.findViewById(R.id.titolo_commento);
						holder.testo_c = (TextView) convertView.findViewById(R.id.testo_commento);
						convertView.setTag(holder);
					} else {
						holder = (HolderCommenti) convertView.getTag();
					}
					
					// Row heading has the form "by nickname - date", with the comment text below
					// it.
					holder.titolo_c.setText("by " + feeds.get(position).get_nickname() +  " - " + feeds.get(position).get_data());
					holder.testo_c.setText(feeds.get(position).get_testo());
					
					Linkify.addLinks(holder.testo_c, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
					
					return convertView;
				}
			    class HolderCommenti {
			    	TextView titolo_c;
			    	TextView testo_c;
			    }
			};
			list.setAdapter(adapter);
			break;
		case VERIFICA_INSERT_COMMENTO:			//quando pubblico il commento
			String data = creaData();			//creo la stringa della data
			// commento was set by the publish click before this dialog was shown, and id_user by
			// controlloUser or by registration.
			new pubblicaCommento(handler,commento.getText().toString(), id_news,id_user,data,url_addcommento).start();;
			break;
		}
	}

	//per fare scomparire la tastiera dopo aver premuto il pulsante di pubblicazione
	public void hideInput(Context context, View v) {
		InputMethodManager tastiera;
		tastiera = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		tastiera.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public Toast ShowToast(Context context, String testo){
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toast_view = inflater.inflate(R.layout.toast, null);
		TextView testo_toast = (TextView) toast_view.findViewById(R.id.text_toast);
		testo_toast.setText(testo);
		testo_toast.setTextSize(18);
		toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toast_view);
		return toast;
	}
	
	//per creare la stringa della data
	private String creaData() {
		// Day/month/year with 24-hour time, taken from the device clock at the moment of posting.
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");	
		Date now = new Date();
		return sdfDate.format(now);
	}
	
	/**
	 * Returns true when a nickname is stored. As a side effect it loads the stored user id into
	 * id_user, which is 0 if none is stored.
	 */
	public boolean controlloUser(Context context) {
		boolean reg;
		SharedPreferences pref = context.getSharedPreferences("MY_PREFERENCE", context.MODE_PRIVATE);
		String user = pref.getString("nickname", "no_nickname");
		id_user = pref.getInt("id_user", 0);
		if(user.equals("no_nickname"))
			reg = false;
		else
			reg = true;
		
		return reg;
	}
	
	/**
	 * Saves the nickname and user id that controlloUser reads back.
	 */
	public void memoNickname(Context context, String nickname, int id_user) {
		SharedPreferences pref = context.getSharedPreferences("MY_PREFERENCE", context.MODE_PRIVATE);
		pref.edit().putString("nickname", nickname).commit();
		pref.edit().putInt("id_user", id_user).commit();
	}
	
	//menu
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Item id 1 is the one matched in onOptionsItemSelected.
			menu.add(0,1,1,this.getResources().getString(R.string.scrivi_commento)).setIcon(R.drawable.write);;
			return true;
		}
		
		//se clicco sull'item del menu' per scrivere il commento
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case 1:	
				if(controlloUser(context)) {
					showDialog(SCRIVI_COMMENTO);
				}
				else if(r == null)
					r = new registrazione(context,handler);
				else
					r.showDialog(r.REG);
		    	break;
		    }
			return true;
		}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the banner when the activity is destroyed.
		if (adView != null)
			adView.destroy();
	}
}
