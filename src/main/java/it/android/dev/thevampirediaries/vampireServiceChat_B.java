package it.android.dev.thevampirediaries;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Timing depends on the "messaggio" extra. With "onPause" the service polls at 0, 45 and 90 s,
 * stops at 91 s and restarts 6 s later. With any other value it polls at 0, 60, 120, 180 and 240
 * s, stops at 241 s and restarts 300 s later.
 */
public class vampireServiceChat_B extends Service
{
	private Context context;
	private android.content.SharedPreferences preference;
	private AlarmManager alarm_restart;
	private Intent intent_service_B;
	private PendingIntent pintent;
	private Timer myTimer;
	private static final long START_TIME = 0;
	private long RETRY_TIME;
	private long TIME_STOP_SERVICE;
	private long TIME_RESTART_SERVICE;
	private Task_Stop myTimer_Stop;
	private SharedPreferences preference0;
	private Vibrator vibrator;
	
	@Override
	public void onCreate()
	{
		
		super.onCreate();
		context=this;

	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{	
		preference=context.getSharedPreferences("MY_PREFERENCE",MODE_PRIVATE); //preferenze
		vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE); //vibrator

		preference0=PreferenceManager.getDefaultSharedPreferences(vampireServiceChat_B.this); //preference scelte utente notifiche
		// The service works only when "pausa" is 1 or 2. Any other value, including an unset one
		// (0), stops it at once.
		if(preference.getInt("pausa", 0)==1 || preference.getInt("pausa", 0)==2) //se notifiche chat sono attive
		{
			intent_service_B=intent; //preleva intent			
			// The alarm restart re-delivers this same intent, so the "b" extra and the timing mode
			// survive the restart. FLAG_UPDATE_CURRENT refreshes the extras of an existing
			// matching PendingIntent with request code 0.
			pintent = PendingIntent.getService(context, 0, intent_service_B, PendingIntent.FLAG_UPDATE_CURRENT); //preleva pending intent
			
		Bundle b=intent.getBundleExtra("b"); //preleva intent				
		String messaggio=b.getString("messaggio"); //preleva messaggio da intent
			
		if(messaggio.equals("onPause")) //se activity in background
		{
			RETRY_TIME= 45000; //ogni 45 secondi controlla
			TIME_STOP_SERVICE=91000; //aspetta 91 secondi
			TIME_RESTART_SERVICE=6000; //riparte dopo 6 secondi
		}
		
		else //se activity chiusa
		{
			RETRY_TIME= 60000; //ogni minuto controlla
			TIME_STOP_SERVICE=241000; //aspetta 241 secondi
			TIME_RESTART_SERVICE=300000; //riparte dopo 5 minuti
		}
		
		// The timing fields are set on every start, but a running Timer keeps the period it was
		// scheduled with. TIME_RESTART_SERVICE is read only at onFinish, so the latest start
		// decides the restart delay.
		if(!timerRunning)
		{
		myTimer = new Timer(); //timer preleva chat
		myTimer.scheduleAtFixedRate(new Task(),START_TIME,RETRY_TIME);
		timerRunning=true;
		}
		
		if(!timerStopping)
		{
		myTimer_Stop = new Task_Stop(TIME_STOP_SERVICE,1000); //timer interruzione
		myTimer_Stop.start();
		timerStopping=true;
		}
		
		}
		else //filtro scelta chat
		{
		stopSelf(); //ferma il servizio	
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		preference=context.getSharedPreferences("MY_PREFERENCE",MODE_PRIVATE); //preferenze
		preference0=PreferenceManager.getDefaultSharedPreferences(vampireServiceChat_B.this); //preference scelte utente notifiche
		vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE); //vibrator
		if(intent!=null) //controllo necessario perchè se si ricollega il service da servizo android in situazioni di memoria limitata
			//il sistema ricollega un service come sticky anche se intent è null e il valore pausa non settato.
		{
				
		if(preference.getInt("pausa", 0)==1 || preference.getInt("pausa", 0)==2) //se notifiche chat sono attive
		{
			intent_service_B=intent; //preleva intent			
			// This is the same PendingIntent setup as in onStart. onStartCommand is overridden
			// without calling super, so the framework reaches the service only through here.
			pintent = PendingIntent.getService(context, 0, intent_service_B, PendingIntent.FLAG_UPDATE_CURRENT); //preleva pending intent
			
		Bundle b=intent.getBundleExtra("b"); //preleva intent				
		String messaggio=b.getString("messaggio"); //preleva messaggio da intent
			
		if(messaggio.equals("onPause")) //se activity in background
		{
			RETRY_TIME= 45000; //ogni 45 secondi controlla
			TIME_STOP_SERVICE=91000; //aspetta 91 secondi
			TIME_RESTART_SERVICE=6000; //riparte dopo 6 secondi
		}
		
		else //se activity chiusa
		{
			RETRY_TIME= 60000; //ogni minuto controlla
			TIME_STOP_SERVICE=241000; //aspetta 241 secondi
			TIME_RESTART_SERVICE=300000; //riparte dopo 5 minuti
		}
		
		if(!timerRunning)
		{
		myTimer = new Timer(); //timer preleva chat
		myTimer.scheduleAtFixedRate(new Task(),START_TIME,RETRY_TIME);
		timerRunning=true;
		}
		
		if(!timerStopping)
		{
			myTimer_Stop = new Task_Stop(TIME_STOP_SERVICE,1000); //timer interruzione
			myTimer_Stop.start();
			timerStopping=true;
		}
		}
		else //filtro scelta chat
		{
		stopSelf(); //ferma il servizio	
		}
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	/**
	 * Returns the boolean for chiave from the default preferences. An unset key counts as true.
	 */
	public  boolean notifiche(String chiave)
	{
		SharedPreferences preferenza= PreferenceManager.getDefaultSharedPreferences(context);
		
		return preferenza.getBoolean(chiave, true);
	}
	
	
	public void notifica()
	{
		if(controllo_display()==false)
		{
				// "chat_notifica" defaults to true. When it is false the service stops itself
				// instead of posting.
				if (preference0.getBoolean("chat_notifica", true))
				{		
					Intent intent=new Intent(context,chat.class);
					// An existing chat activity is brought forward and reused instead of stacking
					// a new copy on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					PendingIntent p = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notifica=new Notification();		
					notifica.flags|=Notification.FLAG_AUTO_CANCEL; //cancellazione automatica al tocco
					notifica.icon=R.drawable.news_notification; //icona
					notifica.when=System.currentTimeMillis(); //tempo	
					notifica.tickerText=getResources().getString(R.string.chat_nuovo_messaggio_notifica);
					if(notifiche("suono_chat")==true) //se suono notifiche chat attivo
					{
					notifica.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_message); //suono
					}
					else
					{
						// With chat sound off, the notification vibrates with the default pattern.
						notifica.defaults|=Notification.DEFAULT_VIBRATE;
					}
					
					notifica.setLatestEventInfo(context, "The Vampire Diaries App",getResources().getString(R.string.chat_nuovo_messaggio_notifica2),p);
					NotificationManager notification = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);		
					// Id 2 replaces only the previous notification posted under that id.
					notification.notify(2,notifica); //manda notifica
				}
				else
				{
					stopSelf(); //ferma il servizio
				}
		}
		else //schermo acceso
		{ 
			if(notifiche("suono_chat")==true) //se suono notifica attivo con chat in primo piano
				{
					MediaPlayer media=MediaPlayer.create(vampireServiceChat_B.this, R.raw.bip_message2); //suono bip messaggio arrivato
					media.setVolume(1, 1); //fissa tono volume
					media.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						public void onCompletion(MediaPlayer mp)
						{
							mp.release(); //libera il player a fine suono
						}
					});
					media.start();	
				}
				else
				{
					
					// With the chat on screen and sound off, the device vibrates for 2000 ms
					// instead.
					vibrator.vibrate(2000);
				}
			
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(myTimer!=null)
		{
		myTimer.cancel();	
		}
		if(myTimer_Stop!=null)
		{
		myTimer_Stop.cancel();
		}
		timerRunning=false;
	}
	
	public class Task_Stop extends CountDownTimer
	{
		
		public Task_Stop(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
			
		}

		@Override
		public void onFinish()
		{
		// pintent is always set before the countdown starts, because both are created in the same
		// "pausa" branch. Example: stopping at 91 s with a 6000 ms delay brings the service back
		// at about 97 s.
		vampireServiceChat_B.this.stopSelf();		
		alarm_restart=(AlarmManager) getSystemService(ALARM_SERVICE);
		alarm_restart.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+TIME_RESTART_SERVICE, pintent);
	}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}
	
	public class Task extends TimerTask
	{
		   public void run()
		   {	
			 // The AsyncTask inside Controllo has to be executed from the main thread. Posting to
			 // handler gets it there from the Timer thread.
			 handler.obtainMessage(1).sendToTarget();
			 }
	}	
	private boolean timerRunning=false;
	private boolean timerStopping=false;
	
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1: //mando msg timer fa partire class network
			new Controllo(context);
					
					break;	
			}
		}
	};
	
	/**
	 * Each poll creates a new Controllo, so list, is_full and result belong to a single request.
	 */
	public class Controllo
	{
		
		 private String data;
		 private HttpClient httpclient;
		 private InputStream is;
		 private String result=null;
		 private String is_full;
		 private ArrayList<DatiChat> list;
			
		
		//CONTROLLO NUOVI MESSAGGI CHAT IN BACKGROUND
		public class ClassControllo extends AsyncTask<String, String, String>
		{
			@Override
			protected String doInBackground(String... params)
			{
				 ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
		         nameValuePairs.add(new BasicNameValuePair("data",params[0])); //aggiunge data
				
				//http post
		         try{

		        	httpclient = new DefaultHttpClient();
		            HttpPost httppost = new HttpPost(getResources().getString(R.string.leggi_chat));
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                
		            HttpResponse response = httpclient.execute(httppost);
		            		HttpEntity entity = response.getEntity();
		            		is = entity.getContent();

		            }catch(Exception e)
		            {
		            	// If the request fails, the connection manager is shut down and
		            	// "no_server" is returned before any reading.
		            	httpclient.getConnectionManager().shutdown();
		            	result="no_server";
		            	return result;
		            }
		              
		            //CONVERTIRE IN STRINGA
		               try
		               {
		                       // The body is decoded as ISO-8859-1 and each line gets a "\n"
		                       // appended.
		                       BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
		                       StringBuilder sb = new StringBuilder();
		                       String line = null;
		                       while ((line = reader.readLine()) != null)
		                       {
		                               sb.append(line + "\n");
		                       }
		                       is.close();
		                       result=sb.toString();
		               }
		               catch(Exception e)
		               {
		            	   result="no_server";
		                    return result;
		               }
		               finally
		               {
		            	   httpclient.getConnectionManager().shutdown(); //chiude la connessione
		               }
		                      
				            	 try
						            {
						            // A JSON object with key "array" is expected. Each element
						            // needs id_chat, testo_chat, data_chat, nickname and
						            // current_time.
						            JSONObject json = new JSONObject(result);  
						            JSONArray jArray=json.getJSONArray("array");  
						            list = new ArrayList<DatiChat>();
						           
						            
						            for(int i=0; i<jArray.length(); i++)
						            {
						            	 DatiChat classNotifiche =  new DatiChat();
						            	try
						            	{	            		
						            	 JSONObject json_data = jArray.getJSONObject(i);
						            	 classNotifiche.setDati(json_data.getInt("id_chat"), json_data.getString("testo_chat"), json_data.getString("data_chat"),json_data.getString("nickname"), json_data.getString("current_time"));
						       			 list.add(classNotifiche);  
						            	}catch(JSONException e)
						            	{
						            		// A bad element stops parsing and returns "no_news",
						            		// leaving list partly filled and is_full unset.
						            		result="no_news";
											return result;
						            	}
						            }
						            is_full="ok_insert";
						            
						        
						            }catch(JSONException e)
						            {
						            	// Invalid JSON or a missing "array" key gives "no_dati".
						            	is_full="no_dati";
						            }
						      
					// An empty "array" still returns "ok_insert", with an empty list.
					return is_full;
			       }	
			@Override	
			public void onPostExecute(String result)
			{
				// This runs on the main thread. Only "ok_insert" with at least one message can lead
				// to a notification. Every other outcome just clears list.
				if(result.equals("no_server")==false) //se il server ha risposto
				{
					// is_full resta null se un messaggio non e' valido ("no_news")
					if("ok_insert".equals(is_full) && list.size()>0) //se ci sono messaggi
					{
						String ultimo_messaggio_prelevato=(list.get(list.size()-1)).get_testo(); //prelevo l'ultimo messaggio preso dal server
						String ultimo_messaggio_memorizzato=preference.getString("last_chat", null); //prelevo ultimo messaggio memorizzato localmente
						String nick=(list.get(list.size()-1)).get_nickname(); //preleva nickname ultimo messaggio
						String nick_memo=preference.getString("nickname", "no_nickname").toUpperCase(); //preleva nick memorizzato^^
						// Both conditions must hold. A message from the user's own nickname
						// neither notifies nor updates last_chat.
						if(ultimo_messaggio_prelevato.equals(ultimo_messaggio_memorizzato)==false && nick.equals(nick_memo)==false) //se i messaggi sono diversi e nick diverso
						{
								preference.edit().putString("last_chat", ultimo_messaggio_prelevato).commit(); //memorizza ultimo testo messaggio
								if(ultimo_messaggio_memorizzato!=null) //per evitare notifica di avvio al primo contatto notifiche notizie, controllo se ultimo messaggio memorizzato = null, se si non faccio andare la notifica.
								{
									notifica(); //manda notifica			
								}
						}

					}
					else
					{
						if(list!=null)
						{
						list.clear();
						}
						
					}
				}
				else
				{
					if(list!=null)
					{
					list.clear();
					}
					
				}
			}
		       
		}
		   
		 public Controllo(Context context)
		    {	 	
			       
			        String[] dati_controllo= {data};
					ClassControllo attivazione=new ClassControllo();
					attivazione.execute(dati_controllo);
		   
		}	
	}
	
private boolean controllo_display()
{
	ActivityManager m = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	final List<ActivityManager.RunningTaskInfo> taskList = m.getRunningTasks(Integer.MAX_VALUE);
		 // True only when the front task's top activity is the chat screen.
		 return taskList.get(0).topActivity.getClassName().equals("it.android.dev.thevampirediaries.chat");
}
}
