package it.welbevex.andlib.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * @name BitmapInjector
 * @description Represents a strategy to inject a Bitmap image on an ImageView
 */

public class BitmapInjector implements ImageLoader.ImageInjector<Bitmap> {

    @Override
    public void injectInImageView(ImageView imageView, Bitmap image) {
        // A null image, which a failed build may return, leaves whatever the ImageView already
        // shows.
        if (image != null) {
            imageView.setImageBitmap(image);
        }
    }

}
