/*
 * Returns a device identifier: the telephony device id when the call succeeds and yields one,
 * otherwise the Android id, otherwise an empty string.
 */
package it.android.dev.thevampirediaries;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Gives the device identifier that registration sends as imei: the phone's IMEI where the
 * platform still hands it out, else the Android id. Never null.
 */
public class getIMEI {

	public String get(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// From Android 10 on, apps are no longer given the IMEI.
		}
		// A null here covers both a refused call and a device that reports no id.
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}
}
