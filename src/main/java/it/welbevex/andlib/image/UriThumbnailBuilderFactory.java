/*
 * Supplies ImageLoader with thumbnail builders, each built around the given Context for its
 * MediaStore queries.
 */
package it.welbevex.andlib.image;

import android.content.Context;

/**
 * @name UriThumbnailBuilderFactory
 * @description Creates UriThumbnailBuilder instances
 */

public class UriThumbnailBuilderFactory implements ImageLoader.ImageBuilderFactory<Long> {
    @Override
    public ImageLoader.ImageBuilder<Long> createImageBuilder(Context ctx) {
        // Returns a new builder on each call, since each builder holds the single image id set
        // through setData.
        return new UriThumbnailBuilder(ctx);
    }
}
