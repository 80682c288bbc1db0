/*
 * Polls a server for news newer than the stored ones, in bursts. While the service is started, a
 * Timer fires every two minutes and posts a message to handler. Each message builds a Controllo,
 * which reads an id from GestioneDB and runs the ClassControllo AsyncTask to fetch, parse, store
 * and announce the news. A Task_Stop countdown calls stopSelf after ten minutes. onDestroy then
 * cancels both timers, clears the two flags and sets an alarm to start the service again forty
 * minutes later.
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

public class vampireServiceNews extends Service
{
	private static final long START_TIME = 0;
	/**
	 * Period between checks is 1000*60*2 = 120000 ms. With START_TIME 0 the first check runs at
	 * once, so a ten-minute run checks at about 0, 2, 4, 6 and 8 minutes.
	 */
	private static final long RETRY_TIME = 1000 * 60 * 2; // 2 minuti
	private static final long TIME_STOP_SERVICE = 1000 * 60 * 10; // durata di 10 minuti di arresto del servizio
	/**
	 * 2400000 ms counted from onDestroy, so one cycle is roughly ten minutes of checks followed by
	 * forty idle minutes.
	 */
	private static final long TIME_RESTART_SERVICE = 1000 * 60 * 40; // riavvio del servizio alla prossima istanza dopo 40 minuti	
	private Timer myTimer;
	private Task_Stop myTimer_Stop;
	/**
	 * timerRunning and timerStopping are set when the Timer and the countdown are created and
	 * cleared only in onDestroy. Both start entry points test them, so starting an already running
	 * service adds neither a second Timer nor a second countdown.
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
		
		// Both must be cancelled here, because the Timer thread and the countdown keep firing
		// until cancelled, even after the service is gone.
		if(myTimer != null) myTimer.cancel(); // ferma il Task
		if(myTimer_Stop != null) myTimer_Stop.cancel(); // ferma il Task_Stop
		
		timerRunning = false;
		timerStopping = false;

		// Programma il riavvio del Servizio Controllo News con l'AlarmManager
		Intent intent_service = new Intent(context, vampireServiceNews.class);
		// Request code 0 and the same explicit intent give an equal PendingIntent each time, so
		// this alarm replaces any pending restart instead of adding another. RTC_WAKEUP fires it
		// even while the device sleeps.
		PendingIntent pintent = PendingIntent.getService(context, 0, intent_service, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP,(System.currentTimeMillis() + TIME_RESTART_SERVICE),pintent);
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		// Same guarded setup as onStartCommand; whichever entry point runs, only the first start
		// creates the Timer and the countdown.
		if(timerRunning==false)
		{
			myTimer = new Timer();	
	    	myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME); // Richiama dopo 'START_TIME' millisecondi un nuovo controllo delle news ogni 'RETRY_TIME' millisecondi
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
	    	myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME); // Richiama dopo 'START_TIME' millisecondi un nuovo controllo delle news ogni 'RETRY_TIME' millisecondi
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
	 * Counts down TIME_STOP_SERVICE with one-second ticks that do nothing. stopSelf in onFinish
	 * leads to onDestroy, which schedules the next run, since the service is never bound.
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
	  * Built with no Looper argument, so it runs on the thread that constructs the service. Task
	  * posts here so that Controllo and its AsyncTask start on that thread instead of the Timer
	  * thread. Each message with what 1 starts an independent check with its own database
	  * connection.
	  */
	 Handler handler = new Handler()
     {
		    public void handleMessage(Message msg)
		    { 
		    	if (msg.what==1)
		    	{
		    		new Controllo(context);  
		    	}
	    }
	 };

	
	public class Task extends TimerTask
	{
		public void run() {handler.obtainMessage(1).sendToTarget();}
	}
	
	
	/**
	 * One check: the constructor opens the database and the cursor, and both stay open until
	 * onPostExecute closes them.
	 */
	public class Controllo 
	{
		private InputStream is;
		private String result = null;		
		private String is_full;
		private ArrayList<DatiNews> list;
		private Cursor cursore;
		private HttpClient httpclient;
		private GestioneDB database;
		
		public Controllo(Context context) 
		{
			// Apre il database
			database = new GestioneDB(context);
			database.OpenDB();
			
			// Seleziona la colonna dell'id delle news per vedere lultima news presente nel database	
			cursore = database.select_news(0);
			// Only the first row's idn is read, and it is sent to the server as id_ultima_news.
			cursore.moveToNext();
			String ultimo_id =  cursore.getString(cursore.getColumnIndex("idn"));
	
			// Inizializza e esegue il controllo per verificare la presenza di nuove news
			String[] dati_controllo = {ultimo_id};
			ClassControllo attivazione = new ClassControllo();
			attivazione.execute(dati_controllo);
		}

		
	    public class ClassControllo extends AsyncTask<String, String, String>
			{      
			    /**
			     * Returns no_server if the POST or the read fails, and no_news if any element
			     * lacks a field or has a non-integer id_news. Returns no_dati if the body is not
			     * an object holding an array named array, else ok_insert with list filled.
			     */
			    protected String doInBackground(String... params) 
			    {	 
			    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("id_ultima_news",params[0]));
					
					try
					{ 
						  httpclient = new DefaultHttpClient();
						  HttpPost httppost = new HttpPost(getResources().getString(R.string.notifica_news));
						  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						  HttpResponse response = httpclient.execute(httppost);
						  HttpEntity entity = response.getEntity();
						  is = entity.getContent();	  
					}
					catch(Exception e)
					{
						// The client is shut down here because the finally below covers only the
						// reading step.
						httpclient.getConnectionManager().shutdown(); // Chiude la connessione
						
						result = "no_server";
						return result;
					}
					
				 	try
				   { 
				           // Decodes the body as ISO-8859-1 through an 8-character buffer, ending
				           // each line with a newline.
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
				
					
					// A reply such as {"array":[]} still yields ok_insert with an empty list, so
					// insert_news receives an empty list and the notification is still posted.
					try
					{
						JSONObject json = new JSONObject(result);
						JSONArray jArray = json.getJSONArray("array");
						list = new ArrayList<DatiNews>();
						
						for(int i = 0; i < jArray.length(); i++)
						{    
							DatiNews classNews = new DatiNews();		
							
							try 
							{
								JSONObject json_data = jArray.getJSONObject(i);
								classNews.setDati( json_data.getInt("id_news"),
										  		   json_data.getString("titolo_news"),
										  		   json_data.getString("testo_news"),
										  		   json_data.getString("img_news"),
										  		   json_data.getString("video_news"),
										  		   json_data.getString("data_news") );

								list.add(classNews);
							}
							catch (JSONException e)
							{
								result = "no_news";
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
			    	// The branch is chosen by is_full, not result, so only a fully parsed reply
			    	// stores and notifies. The database and the cursor are closed whatever the
			    	// outcome.
			    	if(result.equals("no_server")==false)
			    	{   		    		
			    		// is_full resta null se una news non e' valida ("no_news")
			    		if("ok_insert".equals(is_full))
				       {   
				    	   database.insert_news(context, list);
										
						   // Aggiunge notifica nella Barra Notifiche del Cellulare
						   notificaNews();	  	
				       }
			    		else if(list!=null) list.clear();
			    	}
			    	else if(list!=null) list.clear();
			    	
			    	// Chiude il database e il cursore
			    	database.CloseDB();
			    	cursore.close();
			    }
			}
	}	

	@Override
	public IBinder onBind(Intent arg0){return null;}
	
	/**
	 * Reads the suono_notifica preference, which is true when unset. true makes notificaNews play
	 * the default sound and false makes it vibrate.
	 */
	public boolean notifiche()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("suono_notifica", true);
	}
	
	/**
	 * Uses notification id 0, so a new news notification replaces the previous one.
	 * vampireServicePuntate uses id 1, so the two kinds never replace each other. Tapping opens
	 * news and FLAG_AUTO_CANCEL then removes the notification.
	 */
	public void notificaNews()
	{
		// Prepara l'intent da chiamare alla pressione della barra notifiche (intent, PendingIntent, Notification)
		Intent intent = new Intent(context, news.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notifica = new Notification();
		notifica. flags |= Notification.FLAG_AUTO_CANCEL; // cancella la notifica dopo la pressione
		notifica.icon = R.drawable.news_notification; // icona della notifica
		notifica.when = System.currentTimeMillis(); // orario notifica	
		notifica.tickerText = getResources().getString(R.string.novita_messaggio_notifica); //messaggio sopra la notifica
			
		// Aggiunge suono o vibrazione alla notifica
		if(notifiche()) notifica.defaults |= Notification.DEFAULT_SOUND;
		else notifica.defaults |= Notification.DEFAULT_VIBRATE;
		 
		notifica.setLatestEventInfo(context, "The Vampire Diaries App",getResources().getString(R.string.news_messaggio_notifica), contentIntent);

		// Pubblica la notifica
		NotificationManager notification = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification.notify(0, notifica);
	}
}
