/*
 * Checks that tapping a gallery thumbnail leads to its full-size picture.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FotoTest {

	@Test
	public void thumbnailOpensItsBigPicture() {
		foto gallery = Robolectric.buildActivity(foto.class).setup().get();

		gallery.findViewById(R.id.foto7).performClick();
		// The intent the gallery started is fed to a new visual_foto, so the extras it carries
		// decide which drawable appears.
		visual_foto big = Robolectric.buildActivity(visual_foto.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
		ImageView picture = (ImageView) big.findViewById(R.id.img_foto);
		// The drawable is identified by the resource id it was created from: foto7_big for foto7.
		assertEquals(R.drawable.foto7_big, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}
}
