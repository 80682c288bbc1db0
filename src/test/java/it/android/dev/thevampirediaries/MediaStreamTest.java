/*
 * Drives the mediaStream activity under Robolectric, using the VideoView's shadow for playback.
 * Each test opens the activity with the bundle that streaming passes and sets a duration. It then
 * fires the prepared and buffering callbacks by hand on a MediaPlayer it creates itself. Touch
 * events exercise the controls and the progress bar, and ShadowLooper idling advances the clock
 * that drives the activity's periodic updates. The first test covers play, pause, seeking and
 * resuming after leaving the screen; the second covers the screen wake lock, seeking while paused
 * and closing at the end of the video.
 */
package it.android.dev.thevampirediaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {

	/**
	 * Reads a TextView's text by id; the cast throws ClassCastException if the id belongs to
	 * another kind of view.
	 */
	private static String text(mediaStream player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	/** Opened as streaming opens it. */
	private static ActivityController<mediaStream> open() {
		// The activity reads the URL under url_puntata from a Bundle stored as the bundle_puntata
		// extra, as the first URI assertion confirms; setup() runs create, start and resume so the
		// views exist.
		Bundle b = new Bundle();
		b.putString("url_puntata", "http://www.media-host.example/tvd_puntate/1x05.mp4");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), mediaStream.class).putExtra("bundle_puntata", b);
		return Robolectric.buildActivity(mediaStream.class, intent).setup();
	}

	@Test
	public void playsPausesSeeksAndKeepsThePosition() {
		ActivityController<mediaStream> controller = open();
		mediaStream player = controller.get();
		VideoView video = player.findViewById(R.id.videoView1);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals("http://www.media-host.example/tvd_puntate/1x05.mp4", shadowVideo.getVideoURIString());

		// The stream is ready: 2:05 long, 60% buffered.
		shadowVideo.setDuration(125000);
		MediaPlayer media = new MediaPlayer();
		shadowVideo.getOnPreparedListener().onPrepared(media);
		// The buffering listener is read from the MediaPlayer's private field, so it is whatever
		// the activity registered on that player while handling onPrepared; if none was set, this
		// call throws NullPointerException.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(media, "mOnBufferingUpdateListener").onBufferingUpdate(media, 60);
		assertTrue(video.isPlaying());
		assertEquals("2:05", text(player, R.id.time));
		assertEquals("0:00", text(player, R.id.timeElapsed));

		// A touch shows the controls; touching half way along the bar seeks to the middle.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Runs the tasks the touch posted, so the controls are shown before the bar is touched.
		ShadowLooper.idleMainLooper();
		ProgressBar progress = player.findViewById(R.id.progressBar);
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at half the bar's width seeks to half of 125000 ms, which is the 62500
		// checked next.
		progress.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, progress.getWidth() / 2f, 1, 0));
		assertEquals(62500, video.getCurrentPosition());
		// Advancing 600 ms lets the periodic update run; 62500 ms shows as 1:02 because the half
		// second is dropped, and 62500 of 125000 gives progress 50.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("1:02", text(player, R.id.timeElapsed));
		assertEquals(50, progress.getProgress());

		player.findViewById(R.id.buttonPause).performClick();
		assertFalse(video.isPlaying());
		player.findViewById(R.id.buttonPlay).performClick();
		assertTrue(video.isPlaying());

		// Leaving the screen and coming back reloads the stream from the start; it goes on where it was.
		controller.pause().resume();
		// Resuming reloads the URI, so the position is set back to 0 as a fresh load would leave
		// it; the next onPrepared must seek back to the 62500 kept from before the pause.
		video.seekTo(0);
		shadowVideo.getOnPreparedListener().onPrepared(media);
		assertTrue(video.isPlaying());
		assertEquals(62500, video.getCurrentPosition());
	}

	@Test
	public void screenOnInFrontSeekWhilePausedStaysPlayEndsWithTheVideo() {
		ActivityController<mediaStream> controller = open();
		mediaStream player = controller.get();
		VideoView video = player.findViewById(R.id.videoView1);
		shadowOf(video).setDuration(125000);
		MediaPlayer media = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(media);
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(media, "mOnBufferingUpdateListener").onBufferingUpdate(media, 100);
		// The screen stays on only while the player is in front.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The resumed activity has reloaded the stream, so it is prepared again before the
		// controls are used.
		shadowOf(video).getOnPreparedListener().onPrepared(media);

		// Paused at the start, then the bar is touched three quarters along.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		player.findViewById(R.id.buttonPause).performClick();
		ProgressBar progress = player.findViewById(R.id.progressBar);
		long now = SystemClock.uptimeMillis();
		// Three quarters of 125000 ms is 93750.
		progress.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, progress.getWidth() * 3 / 4f, 1, 0));
		// The seek-complete listener is taken from the MediaPlayer shadow's field and called
		// directly so that the activity's seek handling runs; the player must still be paused
		// afterwards.
		ReflectionHelpers.<MediaPlayer.OnSeekCompleteListener>getField(shadowOf(media), "seekCompleteListener").onSeekComplete(media);
		assertEquals(93750, video.getCurrentPosition());
		assertFalse(video.isPlaying());

		// Played from there, the player closes when the last 31.25 s have run.
		player.findViewById(R.id.buttonPlay).performClick();
		// From 93750 ms, 31250 ms remain: after 31000 ms the activity is still open, and one more
		// second passes the end, so it is finishing.
		ShadowLooper.idleMainLooper(31000, TimeUnit.MILLISECONDS);
		assertFalse(player.isFinishing());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(player.isFinishing());
		// Runs the rest of the lifecycle so that the activity's pause, stop and destroy also run
		// after it finishes.
		controller.pause().stop().destroy();
	}
}
