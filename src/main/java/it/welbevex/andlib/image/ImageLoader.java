package it.welbevex.andlib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import it.welbevex.andlib.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * @name ImageLoader
 * @description This component have the responsibility of building images in background and
 * cache them.
 */

public class ImageLoader<S> {

    /**
     * Number of threads in Thread Pool
     */
    private final static int THREAD_POLL_DEFAULT_SIZE = 30;

    /**
     * The collection that maintain a loader for every application Context
     */
    private static Map<Context, ImageLoader<?>> loadersMap = new HashMap<Context, ImageLoader<?>>();

    /**
     * The default bitmap used when the picture is still not ready
     */
    private Drawable loadingDrawable = null;

    /**
     * The ThreadPool used to manage image downloads
     */
    private ExecutorService executor = Executors.newFixedThreadPool(THREAD_POLL_DEFAULT_SIZE);

    /**
     * The Bitmap Cache
     */
    private BitmapCache<S> bitmapCache = null;

    /**
     * Set of Future, changed by the caller's thread and by the helper threads
     */
    private ConcurrentMap<Long, Future<Bitmap>> futureMap = new ConcurrentHashMap<Long, Future<Bitmap>>();

    /**
     * @param context To initialize the loading drawable
     */
    private ImageLoader(Context context) {
        // Shown in the ImageView while its image is still being built.
        this.loadingDrawable = context.getResources().getDrawable(R.drawable.missing_picture);
    }

    /**
     * @param context
     * @return The ImageLoader from context
     */
    public static ImageLoader<?> from(Context context) {
        // There is one loader per application, keyed by its Context, so every activity of the
        // application gets the same instance, thread pool and cache, and none is kept here.
        context = context.getApplicationContext();
        ImageLoader<?> result = loadersMap.get(context);
        if (result == null) {
            result = new ImageLoader(context);
            loadersMap.put(context, result);
        }
        return result;
    }

    /**
     * Shows the cached image or builds it in background and injects it in the ImageView
     *
     * @param imageView
     * @param id
     * @param imageUri
     * @param builder
     * @param injector
     * @param handler
     */
    public void startImage(final ImageView imageView, final Long id, final S imageUri, final ImageBuilder<S> builder,
                           final ImageInjector<Bitmap> injector, final Handler handler) {
        if (bitmapCache == null) {
            bitmapCache = new BitmapCache<S>();
        }
        // A new request for the same id cancels the build still pending for it, so a reused view
        // does not later receive the older image over the newer one.
        final Future<Bitmap> currentFuture = futureMap.get(id);
        if (currentFuture != null) {
            currentFuture.cancel(true);
            futureMap.remove(id);
        }
        // The lookup is keyed by image source, not by id, so views showing the same source share
        // one cached bitmap.
        final Bitmap cachedImage = bitmapCache.get(imageUri);
        // If we have not a cached image ...
        if (cachedImage == null) {
            // ... we set the default image in the ImageView
            imageView.setImageDrawable(loadingDrawable);
            // ... we download the image in a separate thread
            Future<Bitmap> newFuture = executor.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    // Runs on the pool: up to 30 builds run at once and the rest wait in its
                    // queue.
                    return builder.createImage();
                }
            });
            futureMap.put(id, newFuture);
            // ... and manage the result
            final Future<Bitmap> future = newFuture;
            // This Thread will manage the future
            Thread waitingTask = new Thread() {

                @Override
                public void run() {
                    try {
                        // A helper thread per request waits here, so startImage itself never
                        // blocks its caller.
                        final Bitmap bitmap = future.get();
                        // It should not be canceled
                        if (!future.isCancelled()) {
                            // The result should be cached and shown in the ImageView
                            bitmapCache.put(imageUri, bitmap);
                            // The ImageView is changed only through the handler, which must belong
                            // to the thread that owns the view, because Android views may only be
                            // changed there.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Cancellation is checked again because a newer request for
                                    // the same id may cancel this future after the post but before
                                    // this runs.
                                    if (!future.isCancelled()) {
                                        injector.injectInImageView(imageView, bitmap);
                                        futureMap.remove(id, future);
                                    } else {
                                        futureMap.remove(id, future);
                                    }
                                }
                            });
                        } else {
                            // Every outcome removes this build's own entry, so futureMap keeps only
                            // builds that are still pending, and a newer build for the id stays.
                            futureMap.remove(id, future);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        futureMap.remove(id, future);
                    } catch (ExecutionException e) {
                        // The builder threw. The failure is only logged and the view keeps the
                        // loading drawable.
                        e.printStackTrace();
                        futureMap.remove(id, future);
                    } catch (CancellationException e) {
                        // future.get() throws this when a newer request for the same id cancelled
                        // the build.
                        e.printStackTrace();
                        futureMap.remove(id, future);
                    }
                }
            };
            waitingTask.start();
        } else {
            Future<Bitmap> waitingFuture = futureMap.get(id);
            if (waitingFuture != null) {
                futureMap.remove(id);
                waitingFuture.cancel(true);
            } else {
                // A cached image is still posted through the handler rather than set directly, so
                // every change to the ImageView happens on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        injector.injectInImageView(imageView, cachedImage);
                        futureMap.remove(id);
                    }
                });
            }
        }

    }

    /**
     * @name ImageInjector
     * @description Defines a strategy to inject a image in an ImageView
     */
    public interface ImageInjector<T> {
        /**
         * @param imageView
         * @param image
         */
        void injectInImageView(ImageView imageView, T image);
    }

    /**
     * @name ImageBuilder
     * @description This interface must be implemented to define a Strategy to build an object starting
     * from a Source.
     */
    public interface ImageBuilder<S> {
        /**
         * The INFO is the Object that contains the necessary information to build
         * the desired object
         *
         * @param info
         */
        void setData(S info);

        /**
         * @return The created object
         */
        Bitmap createImage();

        /**
         * ImageLoader never calls this. It stops a build through Future.cancel(true), which
         * interrupts the thread doing the build.
         */
        void cancel();

    }

    /**
     * @name ImageBuilderFactory
     * @description This Interface must be implemented by every Factory that creates ImageBuilder instances
     */

    public interface ImageBuilderFactory<S> {
        /**
         * @param context The Context
         * @return The created ImageBuilder
         */
        ImageBuilder<S> createImageBuilder(Context context);
    }

}
