/*
 * Shows one episode's title and text from the "dati_puntata" bundle extra, with a banner ad in
 * layout_ads. A video button is wired only when the entry has a video link. The button opens the
 * link in a YouTube app through the vnd.youtube scheme, falling back to the plain link when no app
 * handles that scheme.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class visual_puntata extends Activity {
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.visual_puntata);
		
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
		// Add the adView to it
		layout.addView(adView);
		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());
		
		TextView titolo = (TextView) findViewById(R.id.titolo_puntata);
		TextView testo = (TextView) findViewById(R.id.testo_puntata);
		Button button_video = (Button) findViewById(R.id.button_video);
		
		button_video.setText(this.getResources().getString(R.string.guarda_puntata));
		
		final Bundle bundle = this.getIntent().getBundleExtra("dati_puntata");
		
		titolo.setText(bundle.getString("titolo_puntata"));
		testo.setText(bundle.getString("testo_puntata"));
		
		// The literal "no" means the episode has no video, and the button is then left as laid
		// out.
		if(! bundle.getString("video_puntata").equals("no")) {
			button_video.setVisibility(View.VISIBLE);
			button_video.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String video_path = bundle.getString("video_puntata");
					Uri uri = Uri.parse(video_path);

					// Keeps only the v query parameter, so ...watch?v=abc gives vnd.youtube:abc.
					uri=Uri.parse("vnd.youtube:" + uri.getQueryParameter("v"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app for the vnd.youtube scheme: the link opens as given.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video_path)));
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the banner together with the activity.
		if (adView != null)
			adView.destroy();
	}
}
