/*
 * Log helpers whose tag is the full runtime class name of the caller object, so subclasses log
 * under their own name.
 */
package it.welbevex.andlib.utility;

import android.util.Log;

/**
 * Scrive nel log con il nome della classe del chiamante come tag
 */
public class LogUtil {

	public static void d(Object caller, String message) {
		// Concatenating with "" turns a null message into the text "null" before it reaches Log.
		Log.d(caller.getClass().getName(), "" + message);
	}

	public static void w(Object caller, String message) {
		Log.w(caller.getClass().getName(), "" + message);
	}

	public static void e(Object caller, String message) {
		Log.e(caller.getClass().getName(), "" + message);
	}
}
