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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the chat in cycles. A Timer fires every RETRY_TIME ms from start, and after
 * TIME_STOP_SERVICE ms the service stops itself and sets an alarm to start again
 * TIME_RESTART_SERVICE ms later. With 45000, 241000 and 6000, polls run at 0, 45, 90, 135, 180 and
 * 225 s, and the service comes back about 6 s after stopping.
 */
public class vampireServiceChat extends Service
{
	private Context context;
	private String url;
	private Timer chatTimer;
	protected static final int PRELEVA_CHAT = 0;
	private ArrayList<DatiChat> feeds;
	private SharedPreferences pref;
	private static final long START_TIME = 0;
	private long RETRY_TIME = 45000;
	private static final long TIME_STOP_SERVICE = 241000;
	private static final long TIME_RESTART_SERVICE = 6000;
	private Task_Stop chatTimer_Stop;
	private static final int REFRESH = 3;
	
	@Override
	public void onCreate()
	{
		
		super.onCreate();
		context=this;
		
		url=getResources().getString(R.string.leggi_chat); //preleva url mysql query lettura chat	
		pref=getSharedPreferences("MY_PREFERENCE",MODE_PRIVATE); //preferenze
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{	
		Bundle b=intent.getBundleExtra("b"); //preleva intent				
		String messaggio=b.getString("messaggio"); //preleva messaggio da intent
		Toast.makeText(context, messaggio, Toast.LENGTH_SHORT).show(); //info
		
		Log.d("TVD", "Start Service");	
		
		// The flags make repeated start calls leave a running Timer or countdown untouched instead
		// of stacking a second one.
		if(!timerRunning)
		start_task(); //far partire timer TASK
		if(!timerStopping)
		{
			start_retry_task(); //far partire timer TASK_STOP
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent is null when START_STICKY recreates the service. The alarm restart intent
		// carries no "b" extra, so in both cases only the toast is skipped.
		Bundle b=intent!=null ? intent.getBundleExtra("b") : null; //preleva intent (assente al riavvio da allarme)
		if(b!=null)
		{
			String messaggio=b.getString("messaggio"); //preleva messaggio da intent
			Toast.makeText(context, messaggio, Toast.LENGTH_SHORT).show(); //info
		}
		
		Log.d("TVD", "Start Service");	
		
		if(!timerRunning)
		start_task(); //far partire timer TASK
		if(!timerStopping)
		{
			start_retry_task(); //far partire timer TASK_STOP
		}
		// After a kill the system recreates the service and calls this again with a null intent.
		return START_STICKY;
	}
	
private void setNotifica()
{
	// apro activity chat

	if(!controllo_display())
	{
Intent intent=new Intent(vampireServiceChat.this,chat.class);
PendingIntent p=PendingIntent.getActivity
	(vampireServiceChat.this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
Notification notifica=new Notification();		
notifica.flags|=Notification.FLAG_AUTO_CANCEL; //cancellazione automatica al tocco
notifica.icon=R.drawable.news_notification; //icona
notifica.when=System.currentTimeMillis(); //tempo		
notifica.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_message);

notifica.tickerText=getResources().getString(R.string.chat_nuovo_messaggio_notifica);
notifica.setLatestEventInfo(vampireServiceChat.this, "The Vampire Diaries App",getResources().getString(R.string.chat_nuovo_messaggio_notifica2),p);

NotificationManager notification = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

// Id 0 makes each new notification replace the previous one instead of stacking.
notification.notify(0,notifica); //manda notifica
Toast.makeText(context, "NOTIFICA NOTIFICATION", Toast.LENGTH_SHORT).show(); //info

	}
	
	else //schermo acceso
	{
		MediaPlayer media=MediaPlayer.create(vampireServiceChat.this, R.raw.new_message); //suono bip messaggio arrivato
		media.setVolume(1, 1); //fissa tono volume
		media.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				mp.release(); //libera il player a fine suono
			}
		});
		media.start();	
		Toast.makeText(context, "NOTIFICA BIP", Toast.LENGTH_SHORT).show(); //info
	}
}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		if(chatTimer!=null)
		{
			stop_task();
		}
		if(chatTimer_Stop!=null)
		{
			// Cancelling the countdown here means an external stop does not reach onFinish and
			// schedule a restart.
			stop_retry_task();
		}
		super.onDestroy();

	}
	
	//TASK PRELEVA
	public class Task extends TimerTask
	{
		   public void run()
		   {	
			   // This runs on the Timer thread. Posting REFRESH moves leggi_chat onto the thread
			   // that created handler.
			   handler.obtainMessage(REFRESH).sendToTarget();
			 }
	}		 
	private boolean timerRunning=false;

	private void start_task()
	{
		if(!timerRunning)
		{
			
	chatTimer = new Timer();
	Log.d("TVD", "Start Thread");	
	chatTimer.scheduleAtFixedRate(new Task(),START_TIME,RETRY_TIME);  
	timerRunning=true;
		}
	}
	private void stop_task()
	{
		if(chatTimer!=null)
		{
		Log.d("TVD", "Stop Thread");	
		// A cancelled Timer cannot be scheduled again, so start_task always builds a new one.
		chatTimer.cancel();
		
		}
		timerRunning=false;
	}
	
	//TASK STOP
	private boolean timerStopping=false;
	private void start_retry_task()
	{
		  if(!timerStopping)
		  {
			  Log.d("TVD", "Start Thread");	
			  // The countdown ticks every second, but only onFinish does any work.
			  chatTimer_Stop = new Task_Stop(TIME_STOP_SERVICE,1000); 
			  chatTimer_Stop.start();
			  timerStopping=true;
		  }
	}
	private void stop_retry_task()
	{
		if(chatTimer_Stop!=null)
		{
		chatTimer_Stop.cancel();	
		}
		timerStopping=false;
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
			
		// Stop first, then set the alarm. The alarm intent has no extras, and RTC_WAKEUP fires it
		// even while the device sleeps.
		vampireServiceChat.this.stopSelf();	
		
		Intent intent_service=new Intent(context,vampireServiceChat.class);
		PendingIntent pintent = PendingIntent.getService(context, 0, intent_service, 0);
		AlarmManager alarm=(AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+TIME_RESTART_SERVICE, pintent); //riavvio del servizio
	}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}
	}

	//PRELEVO CHAT
	public void leggi_chat()
	{
		// The fetch runs on its own thread and reports back through handler with what -1 or
		// PRELEVA_CHAT.
		Thread t=new prelevaChat(handler,url); //associo handler a classe per poter sincronizzare cose
		t.start();		
	}
	
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case -1: //errore lettura chat
				
				Toast.makeText(context,"ERRORE CHAT", Toast.LENGTH_SHORT).show(); //info
				break;
				
			case REFRESH:
				
				leggi_chat();	
				
					break;
					
			case PRELEVA_CHAT: //preleva chat
				
				switch(msg.arg1)
				{
				case -2://se msg.arg1=-2 non ci sono cose nella chat
					
					Toast.makeText(context,"NO CHAT", Toast.LENGTH_SHORT).show(); //info
					break;
					
				case 1:
					
					Toast.makeText(context,"LETTA CHAT", Toast.LENGTH_SHORT).show(); //info
					feeds=(ArrayList<DatiChat>)msg.obj; //leggo chat dal thread

					// The newest message is the last list entry, so arg1 1 expects at least one
					// entry.
					String ultimo_messaggio_prelevato=(feeds.get(feeds.size()-1)).get_testo(); //prelevo l'ultimo messaggio preso dal server
					
					String ultimo_messaggio_memorizzato=pref.getString("last_chat", null); //prelevo ultimo messaggio memorizzato localmente
					Toast.makeText(context, ultimo_messaggio_memorizzato, Toast.LENGTH_SHORT).show(); //info
					
					// Messages are compared by text only, so a new message with the same text as
					// the stored one counts as already seen.
					if(ultimo_messaggio_prelevato.equals(ultimo_messaggio_memorizzato)==false) //se i messaggi sono diversi
					{
						String nick=(feeds.get(feeds.size()-1)).get_nickname(); //preleva nickname ultimo messaggio
						// The stored nickname is upper-cased before comparing. An unset nickname
						// becomes "NO_NICKNAME".
						if(nick.equals(pref.getString("nickname", "no_nickname").toUpperCase())==false) //se l'utente non ha scritto l'ultimo messaggio manda notifica altrimenti non fare niente
						{
							// last_chat is updated only for messages by other users. The user's
							// own messages leave it unchanged.
							pref.edit().putString("last_chat", ultimo_messaggio_prelevato).commit(); //memorizza ultimo testo messaggio
							if(ultimo_messaggio_memorizzato!=null) //per evitare notifica di avvio al primo contatto notifiche notizie, controllo se ultimo messaggio memorizzato = null, se si non faccio andare la notifica.
							{
								setNotifica(); //manda notifica			
							}
						}
					}
					break;
				}
			}
		}
	};
	
	private boolean controllo_display()
	{
		ActivityManager m = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> taskList = m.getRunningTasks(Integer.MAX_VALUE);
			 // True only when the front task's top activity is the chat screen.
			 return taskList.get(0).topActivity.getClassName().equals("it.android.dev.thevampirediaries.chat");
	}
}
