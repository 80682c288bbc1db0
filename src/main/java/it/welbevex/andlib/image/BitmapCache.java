package it.welbevex.andlib.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @name BitmapCache
 * @description It represents a cache of Bitmap to cache pictures and thumbnails
 */

public class BitmapCache<K> {

    /**
     * It keeps a map of bitmaps using Soft reference not to cause OutOfMemory
     */
    private Map<K, SoftReference<Bitmap>> bitmapCache = new LinkedHashMap<K, SoftReference<Bitmap>>();

    /**
     * @param bitmapKey
     * @return The cached Bitmap or null if not available
     */
    public synchronized Bitmap get(K bitmapKey) {
        Bitmap result = null;
        SoftReference<Bitmap> refBitmap = bitmapCache.get(bitmapKey);
        if (refBitmap != null) {
            // The collector may clear a soft reference under memory pressure, so a key that was
            // put can still return null here.
            result = refBitmap.get();
        }
        return result;
    }

    /**
     * @param bitmapKey
     * @param bitmap
     */
    public synchronized void put(K bitmapKey, Bitmap bitmap) {
        SoftReference<Bitmap> refBitmap = new SoftReference<Bitmap>(bitmap);
        // Putting the same key again replaces the earlier reference. A null bitmap is stored but
        // later reads as not cached.
        bitmapCache.put(bitmapKey, refBitmap);
    }

    /**
     * @param context
     * @param bitmapKey
     * @param bitmap
     */
    public synchronized void putWithPersistence(Context context, K bitmapKey, Bitmap bitmap) {
        this.put(bitmapKey, bitmap);
        // TODO: We don't use persistence at the moment!
    }

    /**
     * @param bitmapKey
     * @return True if a Bitmap is still cached for the key
     */
    public synchronized boolean isCached(K bitmapKey) {
        boolean result = false;
        SoftReference<Bitmap> refBitmap = bitmapCache.get(bitmapKey);
        if (refBitmap != null) {
            // We should clear not used references
            if (refBitmap.get() == null) {
                // A cleared entry is dropped so the map does not keep dead references for keys
                // that are never asked for again.
                bitmapCache.remove(bitmapKey);
            }
            result = refBitmap.get() != null;
        }
        return result;
    }

}
