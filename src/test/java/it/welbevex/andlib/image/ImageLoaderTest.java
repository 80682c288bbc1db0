/*
 * Tests ImageLoader and its builders under Robolectric. A picture fetched from a LocalRestServer
 * replaces the missing-picture placeholder, and a second view gets the cached bitmap without a
 * second request. A later request for the same view id wins over an earlier build that finishes
 * after it. The loader keeps no strong reference to the context it was obtained with. The
 * thumbnail builder finds its file path through MediaStore, answered here by MediaProvider.
 * Results reach the views through a Handler on the main looper, so the tests poll with deadlines
 * and idle that looper.
 */
package it.welbevex.andlib.image;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import it.welbevex.andlib.R;
import it.welbevex.andlib.net.LocalRestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	@SuppressWarnings("unchecked")
	public void aDownloadedPictureReplacesTheMissingOneAndIsCached() throws Exception {
		LocalRestServer server = new LocalRestServer();
		// png(3, 2) makes a 3x2 image, so a width of 3 on the shown bitmap proves it is the
		// downloaded one.
		server.reply("GET /elena.png", png(3, 2));
		String url = server.uri("/elena.png").toString();
		StringUrlImageBuilder builder = new StringUrlImageBuilder();
		builder.setData(url);
		ImageLoader<String> loader = (ImageLoader<String>) ImageLoader.from(context);
		Handler handler = new Handler(getMainLooper());
		ImageView first = new ImageView(context);
		loader.startImage(first, 1L, url, builder, new BitmapInjector(), handler);
		Drawable missing = first.getDrawable();
		// The placeholder is set right away, before any download; its resource id identifies it as
		// the missing picture.
		assertEquals(R.drawable.missing_picture, shadowOf(missing).getCreatedFromResId());
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s; each idle runs whatever the loader has posted to the main looper.
		while (first.getDrawable() == missing && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		Bitmap picture = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(3, picture.getWidth());

		ImageView second = new ImageView(context);
		// Same url under a new id: one idle is enough and the server logs one request, so the
		// second view is served from cache.
		loader.startImage(second, 2L, url, builder, new BitmapInjector(), handler);
		shadowOf(getMainLooper()).idle();
		assertSame(picture, ((BitmapDrawable) second.getDrawable()).getBitmap());
		assertEquals(1, server.requests.size());
		server.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNewerRequestForAnIdStillCancelsTheBuildItReplaced() throws Exception {
		ImageLoader<String> loader = (ImageLoader<String>) ImageLoader.from(context);
		Handler handler = new Handler(getMainLooper());
		ImageView view = new ImageView(context);
		CountDownLatch slow = new CountDownLatch(1);
		Bitmap old = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap stale = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Bitmap fresh = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		loader.startImage(view, 9L, "old", builder(old, new CountDownLatch(0)), new BitmapInjector(), handler);
		long deadline = System.currentTimeMillis() + 10000;
		// The main looper turning busy means the old build has finished and its injection is
		// queued but has not run.
		while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		// The old build is done and its injection waits on the main thread when the id is asked again
		loader.startImage(view, 9L, "stale", builder(stale, slow), new BitmapInjector(), handler);
		shadowOf(getMainLooper()).idle();
		loader.startImage(view, 9L, "fresh", builder(fresh, new CountDownLatch(0)), new BitmapInjector(), handler);
		Drawable missing = view.getDrawable();
		while (view.getDrawable() == missing && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// slow is released only after the fresh picture is shown; the 200 ms sleep and idle give
		// the stale result time to post, and the view must still hold the fresh bitmap.
		slow.countDown();
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		assertSame(fresh, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void aLoaderKeepsNoContextOfItsCallers() throws Exception {
		// The wrapper is referenced only weakly here, so it can be collected only if from() keeps
		// no strong reference to it.
		WeakReference<Context> activity = new WeakReference<>(new ContextWrapper(context));
		ImageLoader.from(activity.get());
		// Up to 50 collection rounds, 10 ms apart, stopping early once the reference clears.
		for (int i = 0; i < 50 && activity.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(activity.get());
	}

	/** Builds picture once open is counted down */
	private static ImageLoader.ImageBuilder<String> builder(Bitmap picture, CountDownLatch open) {
		// createImage blocks until open reaches zero, so a latch of 0 builds at once; if
		// interrupted it returns null.
		return new StringUrlImageBuilder() {
			@Override
			public Bitmap createImage() {
				try {
					open.await();
				} catch (InterruptedException e) {
					return null;
				}
				return picture;
			}
		};
	}

	@Test
	public void aThumbnailIsReadThroughMediaStore() throws Exception {
		File thumbnail = File.createTempFile("thumbnail", ".png");
		Files.write(thumbnail.toPath(), png(4, 4));
		MediaProvider.thumbnail = thumbnail.getPath();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ImageLoader.ImageBuilder<Long> builder = new UriThumbnailBuilderFactory().createImageBuilder(context);
		try {
			builder.createImage();
			fail();
		} catch (IllegalStateException e) {
			// Calling createImage before setData fails with this message.
			assertEquals("Set imageId before build image", e.getMessage());
		}
		builder.setData(5L);
		// Image id 5 matches the provider's single row, so the builder decodes the 4x4 file.
		assertEquals(4, builder.createImage().getWidth());
		thumbnail.delete();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is blank ARGB; only its width and height are checked.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	/** MediaStore's thumbnails: image 5 has one, at thumbnail */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because setupContentProvider creates the instance; the test sets the path before
		 * registering it.
		 */
		static String thumbnail;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a query on the external thumbnails uri with "image_id=?" and argument "5" gets
			// a row, and that row assumes two requested columns with the path second; every other
			// query gets an empty cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.equals(uri) && "image_id=?".equals(selection)
					&& Arrays.equals(new String[] { "5" }, args)) {
				cursor.addRow(new Object[] { 1, thumbnail });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
