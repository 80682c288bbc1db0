package it.welbevex.andlib.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * @name UriThumbnailBuilder
 * @description This ImageBuilder returns a Thumbnail from the MediaStore or null if there is not
 * the image
 */

public class UriThumbnailBuilder implements ImageLoader.ImageBuilder<Long> {

    /**
     * Value that imageId is compared against before a build.
     */
    private static final long INVALID_IMAGE_ID = -1;
    private Long imageId = INVALID_IMAGE_ID;
    private Context context = null;

    public UriThumbnailBuilder(Context ctx) {
        this.context = ctx;
    }

    @Override
    public Bitmap createImage() {
        Bitmap result = null;
        if (imageId == INVALID_IMAGE_ID) {
            throw new IllegalStateException("Set imageId before build image");
        }
        // If we have not interrupted the code execution
        if (!Thread.interrupted()) {
            // The interrupt flag is polled between each slow step. Thread.interrupted() also
            // clears the flag. A set flag makes the method return null, which is how
            // Future.cancel(true) in ImageLoader stops the build.
            Bitmap currentPicture = null;
            // The projection capturing only necessary columns
            String[] projection = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA};
            // The id is passed as a bind argument: id 42 gives the selection IMAGE_ID=? with the
            // argument "42".
            StringBuilder selection = new StringBuilder(MediaStore.Images.Thumbnails.IMAGE_ID).append("=?");
            String[] selectionArgs = new String[]{String.valueOf(imageId)};
            // If we have not interrupted the code execution
            if (!Thread.interrupted()) {
                // Extract the name of the file
                Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection.toString(), selectionArgs, null);
                // If we have not interrupted the code execution
                if (!Thread.interrupted()) {
                    if (imageCursor.moveToNext()) {
                        // Index 1 is the DATA column in the projection above, the thumbnail's file
                        // path.
                        String thumbFilename = imageCursor.getString(1);
                        // If we have not interrupted the code execution
                        if (!Thread.interrupted()) {
                            // decodeFile returns null if the file cannot be decoded, so a matching
                            // row can still give a null result.
                            currentPicture = BitmapFactory.decodeFile(thumbFilename);
                            // If we have not interrupted the code execution
                            if (!Thread.interrupted()) {
                                // The output Bitmap
                                result = currentPicture;
                            }

                        }
                    }
                }
                // Closed whether or not the build was interrupted after the query
                imageCursor.close();
            }
        }
        // Null when the thread was interrupted, when no thumbnail row matches, or when decoding
        // fails.
        return result;
    }

    /**
     * @return The id of the image
     */
    public Long getImageId() {
        return imageId;
    }

    @Override
    public void setData(Long info) {
        this.imageId = info;
    }

    @Override
    public void cancel() {
        // TODO: Implement a good Cancel logic
    }

}
