/*
 * Runs a chat screen that reads messages from a server on a repeating timer, shows them in a list,
 * and posts new ones. Reads and posts run on worker threads (prelevaChat, pubblicaChat), and
 * registration runs through registrazione; all of them report back through one Handler, which
 * updates the views, retries failed reads and shows dialogs. The Timer only posts REFRESH messages
 * to that Handler, so each read is started on the main thread. The vampireServiceChat_B service is
 * stopped while the screen is visible, and it is scheduled again through AlarmManager in onPause
 * and onDestroy when the "chat_notifica" setting is on.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class chat extends Activity{
	private visual_news vn;
	private ProgressBar caricamento, caricamento_grande;
	private Context context;
	private AdView adView;
	private SharedPreferences pref;
	/**
	 * Values of Message.what sent to the handler; RIPROVA also serves as a dialog id, and it
	 * equals PRELEVA_CHAT+RIPROVA (0+2), so both showDialog calls open the same retry dialog.
	 */
	protected static final int SCRIVI_CHAT=1, PRELEVA_CHAT=0, RIPROVA=2;
	public static final int REFRESH = 3;
	/**
	 * Read and insert endpoints, loaded from string resources in onCreate and handed to the worker
	 * threads.
	 */
	private String url, url_insert;
	private ListView listview_chat;
	private EditText messaggio;
	/**
	 * Replaced by each successful read; the adapter wraps this same list, so getView reads from it
	 * by position.
	 */
	private ArrayList<DatiChat> feeds;
	private ArrayAdapter<DatiChat> adapter;
	private registrazione r;
	/**
	 * Kept so onDestroy can stop the last started read thread; each leggi_chat replaces it.
	 */
	private prelevaChat pc;
	private Intent intent_service_B;
	/**
	 * Both are set in onPause and onDestroy; onRestart and onResume cancel the alarm only once
	 * they are non-null.
	 */
	private AlarmManager alarm_start;
	private PendingIntent pintent;
	private static final int OK_REGISTRAZIONE=0;
	public Button button;
	/**
	 * Separate retry counters: tentativi counts arg1 == -1 failures, tentativi_lettura counts what
	 * == -1 failures; a successful read resets both to 0.
	 */
	private int tentativi=0, tentativi_lettura=0;
	private Timer chatTimer;
	/**
	 * Guards start_task so onCreate, onRestart and onResume together never run more than one
	 * Timer.
	 */
	private boolean timerRunning=false;
	/**
	 * Refresh period in milliseconds: after the first tick, a read is queued every 45 seconds.
	 */
	private long RETRY_TIME=45000;
	/**
	 * Zero delay, so the first REFRESH arrives as soon as the timer starts.
	 */
	private static final long START_TIME=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		context=this;
		// The same Intent object is used to stop the service here and in onDestroy; onPause
		// replaces it with a new one.
		intent_service_B=new Intent(this, vampireServiceChat_B.class);
		final Bundle b=new Bundle();
		b.putString("messaggio","onPause");
		// The service is stopped while this screen is open; onPause starts it again through an
		// alarm when the "chat_notifica" setting is on.
		intent_service_B.putExtra("b", b);
		if (controllo_service(this, "it.android.dev.thevampirediaries.vampireServiceChat_B"))
			stopService(intent_service_B);
		vn=new visual_news();
		url=getResources().getString(R.string.leggi_chat);
		url_insert=getResources().getString(R.string.add_chat);
		adView = new AdView(this,AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		// Private preferences holding "last_chat", "pausa" and the "id_user" sent with each post.
		pref=context.getSharedPreferences("MY_PREFERENCE",Activity.MODE_PRIVATE);
		caricamento=(ProgressBar)findViewById(R.id.progressLoading);
		caricamento_grande=(ProgressBar)findViewById(R.id.progressBar1);
		messaggio=(EditText)findViewById(R.id.editText_chat);
		button=(Button)findViewById(R.id.button_chat);
		button.setText(R.string.chat_invia);
		// Only a stored user gets the timer; without one, leggi_chat below opens registration
		// instead.
		if (vn.controlloUser(this)){
			start_task();
		}
		listview_chat=(ListView)findViewById(R.id.listView_chat);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field only shows a toast; any text of one or more characters is posted,
				// or starts registration if no user is stored.
				if (messaggio.getText().length()>=1){
					vn.hideInput(context, v);
					if (vn.controlloUser(context))
						scrivi_chat(messaggio.getText().toString());
					else 
						r=new registrazione(context,handler);
				}
				else
					vn.ShowToast(context, getResources().getString(R.string.toast_inserisci_messaggio)).show();
			}
		});
		leggi_chat();
	}
	
	/**
	 * Shows the small spinner and disables the send button until the handler receives a result, so
	 * no post can start while a read is running.
	 */
	public void leggi_chat(){
		caricamento.setVisibility(View.VISIBLE);
		button.setClickable(false);
		if (vn.controlloUser(this)){
			pc=new prelevaChat(handler,url);
			pc.start();
		}
		else{ 
			// With no stored user, registration is shown instead of the read. After it succeeds,
			// the OK dialog starts the refresh, whose first tick reads.
			r=new registrazione(this,handler);
		}
	}
	
	/**
	 * Created on the main thread, so every result from the worker threads and the timer is handled
	 * there and may touch views.
	 */
	Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case SCRIVI_CHAT:
        		switch(msg.arg1){
        		case 1:
        			caricamento.setVisibility(View.INVISIBLE);
        			button.setClickable(true);
        			messaggio.setText(null);
        			leggi_chat();
        			vn.ShowToast(context, getResources().getString(R.string.chat_pubblicato_messaggio)).show();
        			break;
        		}
        		break;
        	case PRELEVA_CHAT:
        		switch(msg.arg1){
        		case 1:
        			caricamento.setVisibility(View.INVISIBLE);
        			caricamento_grande.setVisibility(View.INVISIBLE);
        			button.setClickable(true);
        			// The worker thread puts the list in msg.obj; it becomes the adapter's data
        			// below.
        			feeds=(ArrayList<DatiChat>)msg.obj;
        			// A success result carries at least one message: prelevaChat reports an empty
        			// list as -2. The newest text is saved to "last_chat" only when it
        			// differs from the stored one.
        			String ultimo_messaggio_prelevato=feeds.get(feeds.size()-1).get_testo();
        			String ultimo_messaggio_memorizzato=pref.getString("last_chat", null);
        			if (!(ultimo_messaggio_prelevato.equals(ultimo_messaggio_memorizzato)))
        				pref.edit().putString("last_chat", ultimo_messaggio_prelevato).commit();
        			// A new adapter is built on every successful read and set on the list, rather
        			// than notifying the old one.
        			aggiorna_listview();
        			listview_chat.setAdapter(adapter);
        			listview_chat.setSelection(feeds.size()+1);
        			// Both counters go back to 0, so later failures again get their full number of
        			// retries.
        			tentativi=0;
        			tentativi_lettura=0;
        			break;
        		case -2:
        			vn.ShowToast(context, getResources().getString(R.string.chat_no_messaggi)).show();
        			caricamento_grande.setVisibility(View.INVISIBLE);
        			button.setClickable(true);
        			break;
        		}
        		break;
        	// With tentativi_lettura at 0 and then 1, the first two failures each retry; the third
        	// shows the retry dialog and resets the counter to 0.
        	case -1:
        		// read failed: retry a couple of times before asking the user
        		caricamento.setVisibility(View.INVISIBLE);
        		button.setClickable(true);
        		if (tentativi_lettura<=1){
        			leggi_chat();
        			tentativi_lettura++;
        		}
        		else{
        			// showDialog on a finishing Activity is skipped, so a failure that arrives
        			// while the screen closes shows nothing.
        			if (!isFinishing())
        				showDialog(RIPROVA);
        			tentativi_lettura=0;
        		}
        		break;
        	case REFRESH:
        		leggi_chat();
        		break;
        	}
        	// se gli arriva un messaggio che la reg è andata a buon fine
        	switch(msg.arg1){
        	case -3:
        		r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
        		vn.ShowToast(context, getResources().getString(R.string.errore_connessione)).show();
        		break;
        	// Same pattern as above: two automatic rereads (tentativi 0 and 1), then the retry
        	// dialog on the third failure.
        	case -1:
        		caricamento.setVisibility(View.INVISIBLE);
    			button.setClickable(true);
        		if (tentativi<=1){
        			leggi_chat();
        			tentativi++;
        		}
        		else{
        			tentativi=0;
        			if (!isFinishing())
        				showDialog(PRELEVA_CHAT+RIPROVA);
        		}
        		break;
        	case 3:
        		r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
        		vn.ShowToast(context, getResources().getString(R.string.registrazione_nick_occupato)).show();
        		break;
        	// Registration succeeded: the id and nickname from the message data are stored through
        	// memoNickname before the OK dialog, whose button starts the timer.
        	case 2:
        		r.dismissDialog(registrazione.VERIFICA_REGISTRAZIONE);
        		int id_user=msg.getData().getInt("id_user");
        		String nickname_result=msg.getData().getString("nickname");
        		vn.memoNickname(context,nickname_result,id_user);
        		showDialog(OK_REGISTRAZIONE);
        		break;
        	}
        }
      };
      
  	/**
  	 * Disables the button and shows the spinner; the handler undoes both on SCRIVI_CHAT arg1 1 and
  	 * then rereads, so the new message appears.
  	 */
  	private void scrivi_chat(String messaggio) {
  		caricamento.setVisibility(View.VISIBLE);
  		button.setClickable(false);
  		// Sends the current time in milliseconds as the message date, and the stored id_user,
  		// which falls back to 0 when none is saved.
  		new pubblicaChat(handler,data_ora(),messaggio,pref.getInt("id_user", 0),url_insert).start();
  	}
      
  	private long data_ora(){
  		return new Date().getTime();
  	}
    
      /**
       * The layout and view id given to the ArrayAdapter only serve its default getView, which the
       * override replaces; rows are inflated from row_chat.
       */
      protected ArrayAdapter<DatiChat> aggiorna_listview(){
  		adapter=new ArrayAdapter<DatiChat>(
  				context,
  		    	R.layout.chat, 
  		    	R.id.nickname_chat, 
  		        feeds){
  			public View getView(int position, View convertView, ViewGroup parent) {
				
  	    		ViewHolderChat holder = null;
  	    	    // Holder pattern: a new row is inflated only when no recycled view is offered, and
  	    	    // its three TextViews are cached in the tag for reuse.
  	    	    if (convertView == null) {
  	    	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	    	        convertView = inflater.inflate(R.layout.row_chat, null);
  	    	        holder = new ViewHolderChat();
  	    	        holder.nickname_holder = (TextView) convertView.findViewById(R.id.nickname_chat);
  	    	        holder.messaggio_chat = (TextView) convertView.findViewById(R.id.testo_chat);
  	    	        holder.data_chat= (TextView) convertView.findViewById(R.id.data_chat);
  	    	        convertView.setTag(holder);
  	    	    }
  	    	    else {
  	    	        holder = (ViewHolderChat) convertView.getTag();
  	    	    }

  	    	  holder.nickname_holder.setText(feeds.get(position).get_nickname());
  	    	  String testo_chat = feeds.get(position).get_testo();
  	    	  holder.messaggio_chat.setText(testo_chat);
  	    	  Linkify.addLinks(holder.messaggio_chat, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
  	    	  // Both dates must be millisecond numbers in text form; Long.parseLong throws on
  	    	  // anything else. For a date of 1000 and a current time of 61000, the text is like "1
  	    	  // minute ago".
  	    	  String tempo_trascorso = DateUtils.getRelativeTimeSpanString(Long.parseLong(feeds.get(position).get_data()), Long.parseLong(feeds.get(position).get_current_time()), DateUtils.SECOND_IN_MILLIS).toString();
  	    	  holder.data_chat.setText(tempo_trascorso);
  	    	  return convertView;
  		    }
  		};
  		return adapter;
  	}
      
  	/**
  	 * Managed dialogs: the Activity calls this once per id and reuses the result on later
  	 * showDialog calls, so listeners are bound at first creation. Any other id returns null.
  	 */
  	protected Dialog onCreateDialog(int id){
  		AlertDialog dialog1 = null;
  		AlertDialog.Builder dialog_ok_reg, dialog_riprova;
  		switch(id){
  		case OK_REGISTRAZIONE:
  			// Closes registrazione's REG dialog before the confirmation is shown.
  			r.dismissDialog(r.REG);
  			dialog_ok_reg=new AlertDialog.Builder(context);
  			dialog_ok_reg.setTitle("ALERT");
  			dialog_ok_reg.setMessage(getResources().getString(R.string.registrazione_ok));
  			dialog_ok_reg.setCancelable(false);
			dialog_ok_reg.setPositiveButton("Ok", 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Starts the periodic refresh, whose immediate first tick performs the
							// first read for the newly registered user.
							start_task();
						}
					});  
			dialog1=dialog_ok_reg.create();
  			break;
  		// Retry rereads right away; the negative button closes the screen.
  		case PRELEVA_CHAT+RIPROVA:
  			dialog_riprova=new AlertDialog.Builder(context);
  			dialog_riprova.setTitle("ALERT");
  			dialog_riprova.setMessage(getResources().getString(R.string.chat_errore_caricamento));
  			dialog_riprova.setCancelable(false);
  			dialog_riprova.setPositiveButton(getResources().getString(R.string.riprova), 
  					new DialogInterface.OnClickListener() {
  						@Override
  						public void onClick(DialogInterface dialog, int which) {
  							dialog.dismiss();
  							leggi_chat();
  						}
  					});
  			dialog_riprova.setNegativeButton(getResources().getString(R.string.button_esci),
  		        new DialogInterface.OnClickListener() {
  					@Override
  					public void onClick(DialogInterface dialog, int which) {
  						dialog.dismiss();
  						finish();
  					}
  		        });
  			dialog1=dialog_riprova.create();
  			break;
  		}
  		return dialog1;
  	}
      
      /**
       * Caches a row's three TextViews in its tag, so recycled rows skip findViewById.
       */
      private class ViewHolderChat{
  		TextView nickname_holder;
  		TextView messaggio_chat;
  		TextView data_chat;
  	}

  	@Override
  	protected void onDestroy() {
  		super.onDestroy();
  		// Stops the service started by onPause's alarm before possibly scheduling it again with
  		// the "onDestroy" extra.
  		stopService(intent_service_B);
  		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_notifica", true)){
  			pref.edit().putInt("pausa", 2).commit();
  			Bundle b=new Bundle();
  			b.putString("messaggio","onDestroy");
  			intent_service_B=new Intent(this, vampireServiceChat_B.class);
  			intent_service_B.putExtra("b", b);
  			// Request code 0 and FLAG_UPDATE_CURRENT match the PendingIntent built in onPause, so
  			// its extras are updated and setting the alarm replaces the earlier one.
  			pintent=PendingIntent.getService(context, 0, intent_service_B, PendingIntent.FLAG_UPDATE_CURRENT);
  			alarm_start=(AlarmManager)getSystemService(ALARM_SERVICE);
  			alarm_start.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pintent);
  		}
  		// The timer and read thread must stop here, or REFRESH messages would keep reaching a
  		// destroyed screen.
  		stop_task();
  		if (pc!=null)
  			pc.stopThread();
  		adView.destroy();
  		Log.d("TVD","onDestroy");
  	}
  	
  	@Override
  	protected void onPause() {
  		// pausa is 1 after a pause and 2 after destroy, for the service to read.
  		pref.edit().putInt("pausa", 1).commit();
  		Bundle b=new Bundle();
  		b.putString("messaggio","onPause");
  		intent_service_B=new Intent(this, vampireServiceChat_B.class);
  		intent_service_B.putExtra("b", b);
  		pintent=PendingIntent.getService(context, 0, intent_service_B, PendingIntent.FLAG_UPDATE_CURRENT);
  		alarm_start=(AlarmManager)getSystemService(ALARM_SERVICE);
  		// The trigger time is now, so the service starts as soon as the alarm is set; as in
  		// onDestroy, only if the "chat_notifica" setting is on.
  		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chat_notifica", true))
  			alarm_start.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pintent);
  		stop_task();
  		super.onPause();
  		Log.d("TVD","onPause");
  	}
  	
  	/**
  	 * Returns true when any running service has exactly this class name; the full package path has
  	 * to be passed.
  	 */
  	public boolean controllo_service(Context ctx, String nomeClasse) {
  	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
  	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
  	        if (nomeClasse.equals(service.service.getClassName())) {
  	            return true;
  	        }
  	    }
  	    return false;
  	}
  	
  	@Override
  	protected void onRestart() {
  		// Cancels the alarm set in the last onPause if it has not fired yet; on the first resume
  		// after onCreate, alarm_start is still null.
  		if (alarm_start!=null)
  			alarm_start.cancel(pintent);
  		stopService(intent_service_B);
  		if (vn.controlloUser(this)){
  			start_task();
  		}
  		super.onRestart();
  		Log.d("TVD","onRestart");
  	}
  	
  	@Override
  	protected void onResume() {
  		if (alarm_start!=null)
  			alarm_start.cancel(pintent);
  		// Checks first whether the service is running, unlike onRestart, which calls stopService
  		// unconditionally.
  		if (controllo_service(this, "it.android.dev.thevampirediaries.vampireServiceChat_B"))
  			stopService(intent_service_B);
  		if (vn.controlloUser(this))
  			start_task();
  		super.onResume();
  		Log.d("TVD","onResume");
  	}
  	
  	@Override
  	protected void onStart() {
  		super.onStart();
  		Log.d("TVD","onStart");
  	}
  	
  	@Override
  	protected void onStop() {
  		super.onStop();
  		Log.d("TVD","onStop");
  	}
  	
  	/**
  	 * A cancelled Timer cannot be scheduled again, so each start builds a new one.
  	 */
  	private void start_task(){
  		if (!timerRunning){
  			Log.d("TVD", "Start Thread");
  			chatTimer = new Timer();
  			// Fires at 0 ms, then every 45000 ms, measured from the start.
  			chatTimer.scheduleAtFixedRate(new Task(),START_TIME, RETRY_TIME);
  			timerRunning=true;
  		}
  	}

  	/**
  	 * Runs on the Timer's own thread, so it only queues REFRESH for the handler instead of
  	 * touching views.
  	 */
  	public class Task extends TimerTask{
  		@Override
  		public void run(){
  			handler.obtainMessage(REFRESH).sendToTarget();
  		}
  		
  	}
  	
  	private void stop_task(){
  		if (chatTimer!=null){
  			Log.d("TVD", "Stop Thread");
  			// Cancels future ticks; a REFRESH already queued in the handler will still run.
  			chatTimer.cancel();
  		}
  		timerRunning=false;
  	}
  	
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		// Item id 1 here is the id that onOptionsItemSelected checks.
  		menu.add(0, 1, 1, "Settings");
  		return true;
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		// Every item is reported as handled, including ids other than 1.
  		if (item.getItemId()==1){
  			Intent intent = new Intent(this, preferences.class);
  			startActivity(intent);
  		}
  		return true;
  	}
}
