package it.welbevex.andlib.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.welbevex.andlib.utility.LogUtil;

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
			LogUtil.e(NetUtility.class, "Error loading " + url + ": " + e.getMessage());
			return null;
		}
	}
}
