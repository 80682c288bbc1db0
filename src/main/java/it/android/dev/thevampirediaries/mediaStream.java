/*
 * Streams one episode video in a VideoView, with its own play, pause, progress and time controls.
 * onCreate takes the URL from the intent and initMedia gives it to the view and keeps the screen
 * on. onPrepared wires the player listeners, restores the saved position and starts playback
 * through playMedia. playMedia switches between play and pause, driving a CountDownTimer that
 * updates the elapsed time and progress bar. The position is saved to SharedPreferences on pause
 * and restored when the video is prepared again; onDestroy resets it to 0. The controls stay
 * hidden until the video is touched and hide again ten seconds after the last touch.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

public class mediaStream extends Activity implements OnPreparedListener,OnErrorListener{
    private static final String MEDIA = "Media";
    private VideoView vv;
    private String url;
    /**
     * The place in milliseconds where playback starts or resumes. 0 means the start, and stopMedia
     * puts it back to 0.
     */
    private int current_position;
    private ProgressBar progress, loading;
    private TextView mediaTime, mediaTimeElapsed;
    private Button play, stop;
    private Vibrator vibrator;
    /**
     * False until onPrepared has run; until then playMedia does nothing and makeVisible shows
     * neither button.
     */
    private boolean readyToPlay;
    private CountDownTimer timer;
    private SharedPreferences pref;
    private WakeLock wake;
    private Task_Stop countd;
    /**
     * 1 while the controls are shown after a touch. Only then does playMedia swap the play and
     * stop buttons.
     */
    private int toccato=0;
 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.media_streaming);
        
        current_position=0;
        
        vv=(VideoView)findViewById(R.id.videoView1);
        vv.setOnErrorListener(this);
        vv.setOnPreparedListener(this);
        
        Bundle bundle_media = getIntent().getBundleExtra("bundle_puntata");
        // Only the text before the first newline is the URL; a string with no newline is used
        // whole.
        String[] url_temp = bundle_media.getString("url_puntata").split("\n");
        url = url_temp[0];
        
        play=(Button)findViewById(R.id.buttonPlay);
        stop=(Button)findViewById(R.id.buttonPause);
        
        mediaTime=(TextView)findViewById(R.id.time);
        mediaTimeElapsed=(TextView)findViewById(R.id.timeElapsed);
        progress=(ProgressBar)findViewById(R.id.progressBar);
        loading=(ProgressBar)findViewById(R.id.progressStreaming);
        
        
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        
        readyToPlay = false;
        pref=getSharedPreferences("MY PREFERENCE", Context.MODE_PRIVATE);
        
        //disattivo il controller e i bottoni
        vv.setEnabled(false);
		vv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch starts a new 10 second timer whose onFinish hides the controls and
				// sets toccato back to 0. The timer of an earlier touch is cancelled first.
				if (countd != null)
					countd.cancel();
				countd = new Task_Stop(10000,1000);
				countd.start();
				toccato=1;
				makeVisible();
				// Returning false leaves the touch to the view as well.
				return false;
			}
        });
		// The controls start hidden until the first touch.
		makeInvisible();
        
        // metto il video in coda
        initMedia();

    }
    
    /**
     * Of the two buttons, it shows the one that fits the state: stop while playing, play while
     * paused. The bar is shown in both cases.
     */
    private void makeVisible(){
    	if (readyToPlay){
    		if (vv.isPlaying() == true){
    			play.setVisibility(View.GONE);
    			stop.setVisibility(View.VISIBLE);
    		}
    		else{
    			stop.setVisibility(View.GONE);
    			play.setVisibility(View.VISIBLE);
    		}
    	}
		progress.setVisibility(View.VISIBLE);
    }
    
    private void makeInvisible(){
		progress.setVisibility(View.GONE);
		play.setVisibility(View.GONE);
		stop.setVisibility(View.GONE);
    }
    
 
    public void initMedia() {
    	readyToPlay = false;
    	// stopMedia acts only when the view reports a position other than 0.
    	stopMedia(null); // resetta il player
        Uri uri = Uri.parse(url);
        Log.d(MEDIA, "Set media file to VideoView");
        vv.setVideoURI(uri);
        vv.requestFocus();
        /*mantiene lo schermo acceso durante la riproduzione*/
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is held while the player is in front: onPause releases it and onResume takes it
        // again. It is not reference counted, so every acquire and release just sets it.
        wake = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wake.setReferenceCounted(false);
        wake.acquire();
    }
 
    
    /*Ritorna FALSE se ci fosse un errore,Il lettore finisce autoamticamente*/
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        finish();
        return false;
    }
 
    public void onPrepared(MediaPlayer mp) {
    	vv.setEnabled(true);//attiva il controller e bottoni

    	Log.d(MEDIA, "Video caricato");
    	pref=getSharedPreferences("MY PREFERENCE", Context.MODE_PRIVATE);

    	// This is the position onPause saved. After a return to the player the video goes on from
    	// there. It is 0 when nothing was saved, and onDestroy resets it to 0.
    	current_position=getCurrentPosition();
    	
    	mp.setLooping(true);  //ripete il video in loop
        
    	loading.setVisibility(View.INVISIBLE);

        int h = mp.getVideoHeight();
        int w = mp.getVideoWidth();
 
        // A zero size only changes the log message; the layout stays the same.
        if (h==0||w==0){
        Log.d(MEDIA, "logo on");
        }
        else {
        Log.d(MEDIA, "logo off");
        }
        
        mp.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener(){
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		        if (width==0||height==0){
		        Log.d(MEDIA, "logo on");
		        }
		        else {
		        Log.d(MEDIA, "logo off");
		        }
			}
        	
        });
        
        mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener(){ // quando scarica buffer
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.d(MEDIA, "percent: "+Integer.toString(percent));
				progress.setSecondaryProgress(percent);
			}
        });
        
        mp.setOnSeekCompleteListener(new OnSeekCompleteListener(){ //quando seekta
			public void onSeekComplete(MediaPlayer mp) {
				if (mp.isPlaying() == false && vv.getCurrentPosition() != current_position){
            		// A seek while paused: play goes on from the new place. Play and then pause in
            		// turn. The pause call stores the position and cancels the timer; the seek that
            		// play makes lands on the stored place and ends here.
            		current_position = vv.getCurrentPosition();
            		playMedia(play);
            		playMedia(null);
            		
            	}
				mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
			}
        });
        
        mp.setOnCompletionListener(null); //quando finisce

        
        readyToPlay = true;
        int time = vv.getDuration();
        // With no saved position, the view's own position is used.
        if (current_position==0){
        	current_position = vv.getCurrentPosition();
        }
        int time_elapsed = current_position;
        // The bar is a percent, as in the timer's ticks.
        progress.setProgress((int)((float)time_elapsed/time*100));
        
        progress.setOnTouchListener(new ProgressBar.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ProgressBar pb = (ProgressBar) v;
				// Turns the touch x into a percent of the bar width; a touch at 150 on a 300 px
				// bar gives 50. It is capped at the buffered percent, so a seek never goes past
				// the buffered data.
				int newPosition = (int)(event.getX()*100/pb.getWidth());
				if(newPosition > pb.getSecondaryProgress()){
					newPosition = pb.getSecondaryProgress();
				}
				
				switch (event.getAction()) {
		        //mio seekbar (+ e - : 100 = X : vv.getDuration()
		        case (MotionEvent.ACTION_DOWN) :

		        case (MotionEvent.ACTION_MOVE) :
		        	
		        case (MotionEvent.ACTION_UP) :
		        	pb.setProgress(newPosition);
		        	// Percent back to milliseconds: 50 of a 120000 ms video seeks to 60000.
		        	vv.seekTo(newPosition*vv.getDuration()/100); 
		                break;

		        default :      
		                break;

			    }
			    
			    
			// Returning true keeps the touch events for the bar.
			return true;
			}
        });

        mediaTime.setText(countTime(time));
        mediaTimeElapsed.setText(countTime(time_elapsed));
        // Passing the play button makes playMedia start, not pause.
        playMedia(play);
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds, dropping any leftover
     * milliseconds. 125000 gives 2:05. Minutes do not roll into hours, so 3725000 gives 62:05.
     */
    public String countTime(int miliseconds) {

    	String time = new String();
    	
    	int total_seconds = miliseconds / 1000;
    	int minuti = (total_seconds/60);
    	int secondi = total_seconds % 60;

		time = time + minuti + ":";
    	if (secondi <10){
    		time = time + "0" +secondi;
    	}
    	else{
    		time = time + secondi;
    	}
        
    	return time;
    }
 
    /**
     * The argument chooses the action. The play button starts playback from current_position; any
     * other view, or null, pauses and saves the position. The vibration happens even before the
     * video is ready.
     */
    public void playMedia(View v) {
    	buttonVibrate();
    	
    	if(readyToPlay){
			if (v== play){
				if(toccato==1){
					play.setVisibility(View.GONE);
					stop.setVisibility(View.VISIBLE);
				}
				vv.seekTo(current_position);
	            vv.start();
	            // Runs for what is left of the video with 500 ms ticks, so after a pause it still
	            // ends with the video. Progress is a percent: 30000 of 120000 ms gives 25.
	            if (timer != null)
	            	timer.cancel();
	            timer = new CountDownTimer(vv.getDuration()-current_position,500){
	            	
	                public void onTick(long millisUntilFinished){
	                	mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
	                	float elapsed = vv.getCurrentPosition();
	                	float total = vv.getDuration();
	                	progress.setProgress((int)(elapsed/total*100));
	                }
	                
	                // Once the remaining time has run out, stopMedia rewinds and closes the
	                // activity.
	                public void onFinish() {
	                	stopMedia(null);
	                }
	            };
	            timer.start();
	        }
	        else{
	        	if(toccato==1){
	        		stop.setVisibility(View.GONE);
					play.setVisibility(View.VISIBLE);
	        	}
	        	// Saves the position to the preferences and returns it, so a later play resumes
	        	// here.
	        	current_position=setCurrentPosition();
	            vv.pause();
	            timer.cancel();
	        }   
    	}
    }
 
    /**
     * Does nothing while the view reports position 0. Otherwise it rewinds to 0, resets the time
     * and bar, and closes the activity.
     */
    public void stopMedia(View v) {
    	buttonVibrate();
		if(vv.getCurrentPosition()!=0){
			current_position=0;
			vv.pause();
		    vv.seekTo(0);
		    timer.cancel();
		    mediaTimeElapsed.setText(countTime(vv.getCurrentPosition()));
		    progress.setProgress(0);
		    /*Effettuo quindi un'uscita*/
		    finish();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    Log.d(MEDIA, "back button pressed");
    	    // The key then still goes to the superclass.
    	    finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
 
    @Override
    public void onStop() {
        // Stops the stream and its timer when the activity is no longer visible.
        vv.stopPlayback();
        if (timer != null){
        	timer.cancel();
        }
        super.onStop();
        Log.d(MEDIA, "Stop");
    }
    
    
    /**
     * Hides the controls when it ends; its ticks do nothing.
     */
    public class Task_Stop extends CountDownTimer {

		public Task_Stop(long millisInFuture, long countDownInterval) {
			super(millisInFuture,countDownInterval);
		}

		@Override
		public void onFinish() {
			toccato=0;
			makeInvisible();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
    }
    
    public void buttonVibrate(){
    	// Cancels any ongoing vibration first, so taps in a row do not stack.
    	vibrator.cancel();
		vibrator.vibrate(50); 
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		vv.pause();
		wake.release();
		// Saved here so onPrepared can resume from this place when the video loads again.
		setCurrentPosition();
    	Log.d(MEDIA, "Pause");
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// The loading spinner shows and the controls stay disabled and hidden until onPrepared
		// turns them on again.
		vv.resume();
		wake.acquire();
		loading.setVisibility(View.VISIBLE);
        vv.setEnabled(false);//disattivo il controller
        makeInvisible(); //disattivo i controlli
    	Log.d(MEDIA, "Resume");
	}
    
    /**
     * Writes the view's position under "current_position" with a commit and returns it.
     */
    private int setCurrentPosition(){
    	pref.edit().putInt("current_position", vv.getCurrentPosition()).commit();
    	return vv.getCurrentPosition();
    }
    
    /**
     * Returns 0 when no position has been saved.
     */
    private int getCurrentPosition(){
    	return pref.getInt("current_position", 0);
    }
    
    @Override
	protected void onDestroy() {
    	wake.release();
		super.onDestroy();
		if (countd != null){
			countd.cancel();
		}
		Log.d(MEDIA, "Destroy");
		// Resets the saved position, so the next time the player opens it starts from the
		// beginning.
		pref.edit().putInt("current_position", 0).commit();
	}
    
}
