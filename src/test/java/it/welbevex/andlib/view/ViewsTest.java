/*
 * Drives three view helpers under Robolectric. The first is an ActionBar found by id in an
 * activity's content, whose buttons, title, click listener and saved animation state are checked.
 * The second is a BluredDrawable whose setState results follow the pressed flag. The third is a
 * RotatingImageView whose rotation is started, sampled and stopped.
 */
package it.welbevex.andlib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void actionBarDrivesItsButtonsTitleAndAnimation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout bar = new LinearLayout(activity);
		bar.setId(1);
		TextView title = new TextView(activity);
		title.setId(2);
		Button refresh = new Button(activity);
		refresh.setId(3);
		Button search = new Button(activity);
		search.setId(4);
		bar.addView(title);
		bar.addView(refresh);
		bar.addView(search);
		// The ids are plain small numbers: 1 is the bar, 2 the title, and 3 and 4 the buttons, and
		// the ActionBar calls below take these same ids.
		activity.setContentView(bar);

		ActionBar actionBar = ActionBar.getActionBar(activity, 1);
		// hideButtons takes several ids at once; showButtons(3) then shows that buttons are shown
		// one by one, since 4 stays hidden.
		actionBar.hideButtons(3, 4);
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.GONE, search.getVisibility());
		actionBar.showButtons(3);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.GONE, search.getVisibility());
		AtomicInteger clicks = new AtomicInteger();
		actionBar.registerListenerForButton(3, v -> clicks.incrementAndGet());
		refresh.performClick();
		assertEquals(1, clicks.get());
		actionBar.setTitle(android.R.string.ok, 2);
		assertEquals(activity.getString(android.R.string.ok), title.getText().toString());

		actionBar.startAnimation(3, android.R.anim.fade_in);
		// The state is copied into a new Bundle and the view's animation is cleared, so the
		// animation found on the button afterwards can only come from setState on the restored
		// bar.
		Bundle saved = new Bundle(actionBar.getState());
		refresh.clearAnimation();
		ActionBar restored = ActionBar.getActionBar(activity, 1);
		restored.setState(saved);
		Animation animation = refresh.getAnimation();
		// Infinite repeat is set by hand so that stopAnimation can be seen to drop the repeat
		// count to 0 and to clear isRunning in the state.
		animation.setRepeatCount(Animation.INFINITE);
		restored.stopAnimation(3);
		assertEquals(0, animation.getRepeatCount());
		assertFalse(restored.getState().getBoolean("isRunning"));
	}

	@Test
	public void bluredDrawableReportsPressedChanges() {
		BluredDrawable drawable = new BluredDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// Only the pressed flag decides the result: it turns on (true), stays on when enabled is
		// dropped (false), then turns off (true).
		assertTrue(drawable.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }));
		assertFalse(drawable.setState(new int[] { android.R.attr.state_pressed }));
		assertTrue(drawable.setState(new int[] { android.R.attr.state_enabled }));
	}

	@Test
	public void rotatingImageViewStartsAndStops() {
		RotatingImageView view = new RotatingImageView(RuntimeEnvironment.getApplication());
		view.startRotation();
		assertTrue(view.getAnimation() instanceof RotateAnimation);
		assertEquals(Animation.INFINITE, view.getAnimation().getRepeatCount());
		// A quarter of a second in, the view has turned part of the way, around its centre.
		view.getAnimation().initialize(100, 60, 100, 60);
		Transformation turn = new Transformation();
		// The first call at 1000 ms fixes the start time, so the second call at 1250 ms samples
		// the turn a quarter second in.
		view.getAnimation().getTransformation(1000, turn);
		view.getAnimation().getTransformation(1250, turn);
		float[] values = new float[9];
		turn.getMatrix().getValues(values);
		// MSKEW_Y of a rotation matrix is the sine of the angle, so a value above 0.5 means the
		// view has turned between 30 and 150 degrees.
		assertTrue(values[Matrix.MSKEW_Y] > 0.5f);
		// initialize gave a 100 by 60 view, so its centre is (50, 30), and a turn about the centre
		// maps that point onto itself within a pixel.
		float[] centre = { 50, 30 };
		turn.getMatrix().mapPoints(centre);
		assertEquals(50, centre[0], 1);
		assertEquals(30, centre[1], 1);
		view.stopRotation();
		// stopRotation leaves the view with no animation at all, not just a stopped one.
		assertNull(view.getAnimation());
	}
}
