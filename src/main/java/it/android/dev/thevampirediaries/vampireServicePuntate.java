/*
 * Polls a server for episodes beyond the ones already stored, in ten-minute bursts. A Timer posts
 * to handler every two minutes, and each message builds a Controllo_3Serie. That object counts the
 * rows of select_3serie(0) and starts Class3Controllo, which POSTs the count and parses the reply.
 * Task_Stop calls stopSelf after ten minutes; onDestroy then cancels both timers, resets the flags
 * and sets an alarm to restart two hours later. insert_3serie returns a Bundle of the stored
 * episodes, and notificaPuntate attaches it to the notification.
 */
package it.android.dev.thevampirediaries;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vampireServicePuntate extends Service
{
	private static final long START_TIME = 0;
	/**
	 * 120000 ms between checks; with START_TIME 0 the first runs immediately.
	 */
	private static final long RETRY_TIME = 1000 * 60 * 2; // 2 minuti
	private static final long TIME_STOP_SERVICE = 1000 * 60 * 10; // durata di 10 minuti di arresto del servizio
	/**
	 * 1000*60*60*2 = 7200000 ms after onDestroy, so a cycle is about ten minutes of checks at 0,
	 * 2, 4, 6 and 8 minutes followed by two idle hours.
	 */
	private static final long TIME_RESTART_SERVICE = 1000 * 60 * 60 * 2; // riavvio del servizio alla prossima istanza dopo 2 ore	
	private Timer myTimer;
	private Task_Stop myTimer_Stop;
	/**
	 * Both flags are set when their timer is created and cleared only in onDestroy, so a repeated
	 * start while running schedules nothing new.
	 */
	private boolean timerRunning = false;
	private boolean timerStopping = false;
	private Context context;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Both must be cancelled, because the Timer thread and the countdown otherwise keep firing
		// after destruction.
		if(myTimer != null) myTimer.cancel(); // ferma il Task
		if(myTimer_Stop != null) myTimer_Stop.cancel(); // ferma il Task_Stop
		
		timerRunning = false;
		timerStopping = false;
		
		// Programma il riavvio del Servizio Controllo su Serie Tv Puntate con l'AlarmManager
		Intent intent_service = new Intent(context, vampireServicePuntate.class);
		// The same intent with request code 0 yields an equal PendingIntent, so a new alarm
		// replaces any pending restart. RTC_WAKEUP fires even while the device sleeps.
		PendingIntent pintent = PendingIntent.getService(context, 0, intent_service, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP,(System.currentTimeMillis() + TIME_RESTART_SERVICE),pintent);
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		// Mirrors onStartCommand; the flags make only the first start of a run create the Timer
		// and the countdown.
		if(timerRunning==false)
		{
			myTimer = new Timer();	
	    	myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME); // Richiama dopo 'START_TIME' millisecondi un nuovo controllo delle puntate ogni 'RETRY_TIME' millisecondi
	    	timerRunning = true;
		}
		
		if(timerStopping==false)
		{
			myTimer_Stop = new Task_Stop(TIME_STOP_SERVICE, 1000);
			myTimer_Stop.start();
			timerStopping = true;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(timerRunning==false)
		{
			myTimer = new Timer();	
	    	myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME); // Richiama dopo 'START_TIME' millisecondi un nuovo controllo delle puntate ogni 'RETRY_TIME' millisecondi
	    	timerRunning = true;
		}
		
		if(timerStopping==false)
		{
			myTimer_Stop = new Task_Stop(TIME_STOP_SERVICE, 1000);
			myTimer_Stop.start();
			timerStopping = true;
		}
		
		// START_STICKY asks the system to recreate the service if its process is killed while
		// started.
		return Service.START_STICKY;
	}
			        
	/**
	 * Ten-minute countdown whose one-second ticks do nothing. onFinish stops the service, and
	 * onDestroy then arranges the next run.
	 */
	public class Task_Stop extends CountDownTimer
	{
	    public Task_Stop(long millisInFuture, long countDownInterval) 
	    {
	    	super(millisInFuture, countDownInterval);
	    }

	    public void onFinish()
	    {
	    	stopSelf(); // Ferma il servizio	    	
	    }

		public void onTick(long arg0) {}
	}
	
	 /**
	  * Bound to the thread that constructs the service, so Controllo_3Serie and its AsyncTask are
	  * started there and not on the Timer thread. Each message with what 1 opens a separate
	  * database connection.
	  */
	 Handler handler = new Handler()
     {
		    public void handleMessage(Message msg)
		    { 
		    	if (msg.what==1)
		    	{
		    		new Controllo_3Serie(context); 
		    	}
	    }
	 };
	
	public class Task extends TimerTask
	{
		public void run() {handler.obtainMessage(1).sendToTarget();}
	}
	
	/**
	 * The constructor opens the database and the cursor, and the inner task's onPostExecute closes
	 * both.
	 */
	public class Controllo_3Serie 
	{
		private HttpClient httpclient;
		private InputStream is;
		private String result = null;		
		private Cursor cursore_3serie;
		private String is_full;
		private ArrayList<Dati3Serie> list_puntate;
		private GestioneDB database;
		
		public Controllo_3Serie(Context context) 
		{
			// Apre il database
			database = new GestioneDB(context);
			database.OpenDB();
			
			// Seleziona la colonna dell'id delle puntate per vedere il numero di puntate presente nel database	
			cursore_3serie = database.select_3serie(0);
			// The server learns how many episodes are stored, not which ones: with 12 rows the
			// POST carries num_puntate=12, and an empty cursor sends 0.
			int numero_puntate = cursore_3serie.getCount();
	
			// Inizializza e esegue il controllo per verificare la presenza di nuove puntate
			String[] dati_controllo = {Integer.toString(numero_puntate)};
			Class3Controllo attivazione = new Class3Controllo();
			attivazione.execute(dati_controllo);
		}
		
		public class Class3Controllo extends AsyncTask <String, String, String>
		{
			/**
			 * Returns no_server on a failed POST or read, and no_puntate if an element lacks a
			 * field or has a non-integer id_3serie. Returns no_dati if the body has no array named
			 * array, else ok_insert with list_puntate filled.
			 */
			protected String doInBackground(String... params) 
		    {	 
		    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("num_puntate", params[0]));
				
				try
				{ 
					  httpclient = new DefaultHttpClient();
					  HttpPost httppost = new HttpPost(getResources().getString(R.string.notifica_puntate));
					  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					  HttpResponse response = httpclient.execute(httppost);
					  HttpEntity entity = response.getEntity();
					  is = entity.getContent();	  
				}
				catch(Exception e)
				{
					// The client is shut down here because the finally below covers only the read.
					httpclient.getConnectionManager().shutdown(); // Chiude la connessione
					
					result = "no_server";
					return result;
				}
								
			 	try
			   { 
			           // The body is decoded as ISO-8859-1 through an 8-character buffer, with a
			           // newline appended per line.
			           BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"),8);
			           StringBuilder sb = new StringBuilder();
			           String line = null;
			           
			           while ((line = reader.readLine()) != null) 
			           {
			                   sb.append(line + "\n");
			           }
			           
			           is.close();
			           result = sb.toString();
			   }
			   catch(Exception e)
			   { 
				   result = "no_server";
				   return result;
			   }
			   finally
			   {
				   httpclient.getConnectionManager().shutdown(); // Chiude la connessione
			   }
			
				
				// An empty array still gives ok_insert, so insert_3serie is called with an empty
				// list and a notification is posted.
				try
				{
					JSONObject json = new JSONObject(result);
					JSONArray jArray = json.getJSONArray("array");
					list_puntate = new ArrayList<Dati3Serie>();
					
					for(int i = 0; i < jArray.length(); i++)
					{    
						Dati3Serie class3Serie = new Dati3Serie();		
						
						try 
						{
							JSONObject json_data = jArray.getJSONObject(i);
							class3Serie.setDati( json_data.getInt("id_3serie"),
									  		   json_data.getString("titolo_3serie"),
									  		   json_data.getString("testo_3serie"),
									  		   json_data.getString("video_3serie") );

							list_puntate.add(class3Serie);
						}
						catch (JSONException e)
						{
							result = "no_puntate";
							return result;
						}
					}
					
					is_full = "ok_insert";
					return is_full;
				}
				catch (JSONException e) 
				{ 
					is_full = "no_dati";
					return is_full; 
				}	
		    }
			    
		    @Override
		    public void onPostExecute(String result)
		    { 
		    	// is_full, not result, picks the branch, so no_puntate and no_dati only clear the
		    	// list. The database and the cursor are closed in every outcome.
		    	if(result.equals("no_server")==false)
		    	{   		    		
		    		// is_full resta null se una puntata non e' valida ("no_puntate")
		    		if("ok_insert".equals(is_full))
			       {   
			    	   // The returned Bundle becomes the notification's extra, so tapping it opens
			    	   // visual_puntata with that data.
			    	   Bundle bundle_puntate = database.insert_3serie(context, list_puntate);
			    		
					   // Aggiunge notifica nella Barra Notifiche del Cellulare
					   notificaPuntate(bundle_puntate);
			       }
		    		else if(list_puntate!=null) list_puntate.clear();
		    	}
		    	else if(list_puntate!=null) list_puntate.clear();
		    	
		    	// Chiude il database e il cursore
		    	database.CloseDB();
		    	cursore_3serie.close();
		    }
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0){return null;}
	
	/**
	 * Reads suono_notifica, which is true when unset; true selects the default sound and false
	 * selects vibration.
	 */
	public boolean notifiche()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("suono_notifica", true);
	}
		
	/**
	 * Notification id 1 and request code 0 with FLAG_UPDATE_CURRENT mean a newer episode
	 * notification replaces the earlier one, and its PendingIntent carries the newer Bundle. News
	 * notifications use id 0, so the two kinds don't clash.
	 */
	public void notificaPuntate(Bundle dati_puntata)
	{
		// Prepara l'intent da chiamare alla pressione della barra notifiche (intent, PendingIntent, Notification)
		Intent intent = new Intent(context, visual_puntata.class); // mette i dati della puntata in un extra
		intent.putExtra("dati_puntata", dati_puntata);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notifica = new Notification();
		notifica. flags |= Notification.FLAG_AUTO_CANCEL; // cancella la notifica dopo la pressione
		notifica.icon = R.drawable.serie_notification; // icona della notifica
		notifica.when = System.currentTimeMillis(); // orario notifica		
		notifica.tickerText = getResources().getString(R.string.novita_messaggio_notifica); //messaggio sopra la notifica
		
		// Aggiunge suono o vibrazione alla notifica
		if(notifiche()) notifica.defaults |= Notification.DEFAULT_SOUND;
		else notifica.defaults |= Notification.DEFAULT_VIBRATE;
		
		notifica.setLatestEventInfo(context, "The Vampire Diaries App",getResources().getString(R.string.puntata_messaggio_notifica), contentIntent);
		
		// Pubblica la notifica
		NotificationManager notification = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		notification.notify(1, notifica);
	}
}
