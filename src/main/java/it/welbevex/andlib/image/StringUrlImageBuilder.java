package it.welbevex.andlib.image;

import android.graphics.Bitmap;

import it.welbevex.andlib.net.NetUtility;

/**
 * @name StringUrlImageBuilder
 * @description Builds a Bitmap loading it from a String url
 */

public class StringUrlImageBuilder implements ImageLoader.ImageBuilder<String> {

    /**
     * Stays null until setData is called.
     */
    private String imageUrl = null;

    @Override
    public void setData(String info) {
        this.imageUrl = info;
    }

    @Override
    public Bitmap createImage() {
        // Loads from whichever url setData set last, so setData must come before createImage.
        return NetUtility.loadBitmapfromUrl(this.imageUrl);
    }

    @Override
    public void cancel() {
        // TODO: Implement a good Cancel logic

    }
}
