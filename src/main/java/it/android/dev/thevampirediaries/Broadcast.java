package it.android.dev.thevampirediaries;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Broadcast extends BroadcastReceiver {
	private static final String INTRO_START_SERVICE="it.android.dev.thevampirediaries.INTRO_START_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only boot completion and the app's own INTRO_START_SERVICE action start the services.
		// Any other action is ignored.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||intent.getAction().equals(INTRO_START_SERVICE)) {
			Intent i = new Intent(context,vampireServiceNews.class);
			context.startService(i);
			
			Intent intent_service_puntate= new Intent(context,vampireServicePuntate.class);
			context.startService(intent_service_puntate);
			
			// The chat service is scheduled only when "chat_notifica" (default preferences, where
			// the settings store it) is on, true if it was never set, and a nickname has been
			// saved. "no_nickname" marks the unset default.
			SharedPreferences pref = context.getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("chat_notifica", true)==true){
				if(pref.getString("nickname", "no_nickname").equals("no_nickname")==true){
					return;
				}
				else{
					// The value 2 is stored before the alarm is set, so it is already committed
					// when the alarm fires.
					pref.edit().putInt("pausa", 2).commit();
					
					Bundle b=new Bundle();
					b.putString("messaggio", "onDestroy");
					
					Intent intent_service_B = new Intent(context,vampireServiceChat_B.class);
					intent_service_B.putExtra("b", b);
					// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching
					// PendingIntent gets its extras replaced, so the latest bundle wins.
					PendingIntent pintent_start = PendingIntent.getService(context, 0, intent_service_B, PendingIntent.FLAG_UPDATE_CURRENT);
					// start the service
					AlarmManager alarm_start = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					// An offset of 0 makes the alarm fire at once. RTC_WAKEUP wakes the device to
					// deliver it.
					alarm_start.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 0, pintent_start);
						
				}
			}
		}
	}
}
