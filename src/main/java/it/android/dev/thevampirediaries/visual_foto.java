/*
 * Shows one full-size image chosen by the starting intent, under an ad banner added to layout_ads
 * and destroyed with the activity.
 */
package it.android.dev.thevampirediaries;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class visual_foto extends Activity
{
	private ImageView immagine;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visual_foto); //setta il layout della activity
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); // Setta la pubblicita' nella view
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
        layout.addView(adView);
        adView.loadAd(new AdRequest());
		
		immagine = (ImageView)findViewById(R.id.img_foto);
		// Expects a Bundle extra named foto_grande holding a drawable resource id under the key
		// image.
		Bundle fotoBundle = this.getIntent().getBundleExtra("foto_grande"); // dati dall'intent
		immagine.setImageResource(fotoBundle.getInt("image"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
	}
}
