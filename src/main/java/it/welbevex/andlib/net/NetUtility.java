/*
 * Downloads an image over the network and decodes it into a Bitmap, on the calling thread.
 */
package it.welbevex.andlib.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Utility per le operazioni di rete
 */
public class NetUtility {

	/** Scarica e decodifica l'immagine all'url indicato, null se non è possibile */
	public static Bitmap loadBitmapfromUrl(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e("NetUtility", "Error loading " + url + ": " + e.getMessage());
			return null;
		}
	}
}
