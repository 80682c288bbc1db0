/*
 * Shows a screen of 33 thumbnail buttons, a blinking text and a banner ad. onCreate inflates the
 * layout, adds and loads the banner, makes the text open the chat screen, and gives each thumbnail
 * fotoN a listener that passes the matching fotoN_big drawable id to visual_file. visual_file
 * wraps that id in a Bundle and starts visual_foto with it. Only the resource id reaches the next
 * screen, so that screen has to load the large image itself. The banner is kept in a field so
 * onDestroy can release it.
 */
package it.android.dev.thevampirediaries;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class foto extends optionMenu{
	
	protected static final String CARTELLA_IMMAGINI = "/mnt/sdcard/Android/data/it.android.dev.thevampirediaries/vampire_images/";
	/**
	 * Kept as a field, not a local, so onDestroy can reach the same instance and destroy it.
	 */
	private AdView adView;
	/**
	 * The anonymous listeners below need the activity as a Context for their Intents. Inside them
	 * `this` is the listener, so they read this field, which is set to the activity when the
	 * instance is built.
	 */
	private Context context = this;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below. Without an inflated layout those lookups return
        // null, and addView or setOnClickListener would throw NullPointerException.
        setContentView(R.layout.foto);
        
     // Create the adView
    	adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
    	
    	LinearLayout layout = (LinearLayout)findViewById(R.id.layout_ads);
    	// The banner is attached to its container before loadAd, so the loaded ad has a place in
    	// the view tree to appear.
    	layout.addView(adView);
    	adView.loadAd(new AdRequest());
    
    	final TextView testo_chat = (TextView)findViewById(R.id.text_chat);
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
    	// The animation is started once here. Any repeating comes from the blink resource itself,
    	// not from code in this class.
    	testo_chat.startAnimation(animation);
    	
		testo_chat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tapping the blinking text opens the chat screen on top of this one, so this
				// activity stays on the back stack.
				Intent intent = new Intent(context,chat.class);
				startActivity(intent);
		    }  
		});
    	
        /*	SEZIONE FOTO	*/
		
        ImageButton button_foto1 = (ImageButton)findViewById(R.id.foto1);
        // Every thumbnail follows the same pattern: view id fotoN pairs with drawable fotoN_big.
        // The pairs are written out by hand, so a new thumbnail needs its view in the layout, its
        // big drawable and its own block here. A swapped number opens the wrong picture.
        button_foto1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// For example, tapping the first thumbnail calls visual_file with
				// R.drawable.foto1_big, and the viewer shows that drawable.
				visual_file(R.drawable.foto1_big);
		    }  
		});
        
        ImageButton button_foto2 = (ImageButton)findViewById(R.id.foto2);
        button_foto2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto2_big);
		    }  
		});
        
        ImageButton button_foto3 = (ImageButton)findViewById(R.id.foto3);
        button_foto3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto3_big);
		    }  
		});
        
        ImageButton button_foto4 = (ImageButton)findViewById(R.id.foto4);
        button_foto4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto4_big);
		    }  
		});
        
        ImageButton button_foto5 = (ImageButton)findViewById(R.id.foto5);
        button_foto5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto5_big);
		    }  
		});
        
        ImageButton button_foto6 = (ImageButton)findViewById(R.id.foto6);
        button_foto6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto6_big);
		    }  
		});
        
        ImageButton button_foto7 = (ImageButton)findViewById(R.id.foto7);
        button_foto7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto7_big);
		    }  
		});
        
        ImageButton button_foto8 = (ImageButton)findViewById(R.id.foto8);
        button_foto8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto8_big);
		    }  
		});
        
        ImageButton button_foto9 = (ImageButton)findViewById(R.id.foto9);
        button_foto9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto9_big);
		    }  
		});
        
        ImageButton button_foto10 = (ImageButton)findViewById(R.id.foto10);
        button_foto10.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto10_big);
		    }  
		});
        
        ImageButton button_foto11 = (ImageButton)findViewById(R.id.foto11);
        button_foto11.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto11_big);
		    }  
		});
        
        // Same mapping as above: thumbnail foto12 opens foto12_big.
        ImageButton button_foto12 = (ImageButton)findViewById(R.id.foto12);
        button_foto12.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto12_big);
		    }  
		});
        
        ImageButton button_foto13 = (ImageButton)findViewById(R.id.foto13);
        button_foto13.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto13_big);
		    }  
		});
        
        ImageButton button_foto14 = (ImageButton)findViewById(R.id.foto14);
        button_foto14.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto14_big);
		    }  
		});
        
        ImageButton button_foto15 = (ImageButton)findViewById(R.id.foto15);
        button_foto15.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto15_big);
		    }  
		});
        
        ImageButton button_foto16 = (ImageButton)findViewById(R.id.foto16);
        button_foto16.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto16_big);
		    }  
		});
        
        ImageButton button_foto17 = (ImageButton)findViewById(R.id.foto17);
        button_foto17.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto17_big);
		    }  
		});
        
        ImageButton button_foto18 = (ImageButton)findViewById(R.id.foto18);
        button_foto18.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto18_big);
		    }  
		});
        
        ImageButton button_foto19 = (ImageButton)findViewById(R.id.foto19);
        button_foto19.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto19_big);
		    }  
		});
        
        ImageButton button_foto20 = (ImageButton)findViewById(R.id.foto20);
        button_foto20.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto20_big);
		    }  
		});
        
        ImageButton button_foto21 = (ImageButton)findViewById(R.id.foto21);
        button_foto21.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto21_big);
		    }  
		});
        
        ImageButton button_foto22 = (ImageButton)findViewById(R.id.foto22);
        button_foto22.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto22_big);
		    }  
		});
        
        ImageButton button_foto23 = (ImageButton)findViewById(R.id.foto23);
        button_foto23.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto23_big);
		    }  
		});
        
        ImageButton button_foto24 = (ImageButton)findViewById(R.id.foto24);
        button_foto24.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto24_big);
		    }  
		});
        
        ImageButton button_foto25 = (ImageButton)findViewById(R.id.foto25);
        button_foto25.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto25_big);
		    }  
		});
                
        // Thumbnail foto26 opens foto26_big. The gallery continues in the same one-to-one pattern.
        ImageButton button_foto26 = (ImageButton)findViewById(R.id.foto26);
        button_foto26.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto26_big);
		    }  
		});
        
        ImageButton button_foto27 = (ImageButton)findViewById(R.id.foto27);
        button_foto27.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto27_big);
		    }  
		});
        
        ImageButton button_foto28 = (ImageButton)findViewById(R.id.foto28);
        button_foto28.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto28_big);
		    }  
		});
        
        ImageButton button_foto29 = (ImageButton)findViewById(R.id.foto29);
        button_foto29.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto29_big);
		    }  
		});
        
        ImageButton button_foto30 = (ImageButton)findViewById(R.id.foto30);
        button_foto30.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto30_big);
		    }  
		});
        
        ImageButton button_foto31 = (ImageButton)findViewById(R.id.foto31);
        button_foto31.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto31_big);
		    }  
		});
        
        ImageButton button_foto32 = (ImageButton)findViewById(R.id.foto32);
        button_foto32.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto32_big);
		    }  
		});
        
        // Last thumbnail, foto33. If the layout lacks a view with this id, findViewById returns
        // null and this line throws while the screen is being created.
        ImageButton button_foto33 = (ImageButton)findViewById(R.id.foto33);
        button_foto33.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				visual_file(R.drawable.foto33_big);
		    }  
		});
	}  
	
	/**
	 * Builds the request for the full-size viewer. The drawable id goes into a Bundle under key
	 * "image", and that Bundle travels as extra "foto_grande". The receiver must therefore first
	 * read the Bundle extra, then read the int from it, not read an int extra directly.
	 */
	protected void visual_file(int image){
		Bundle bundle = new Bundle();
        
    	bundle.putInt("image", image);
    
    	// Uses the stored activity context, so calls from any listener start the viewer the same
    	// way.
    	Intent intent = new Intent(context,visual_foto.class);
		intent.putExtra("foto_grande", bundle);
		
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an onCreate that stopped before the ad view was assigned. destroy
		// releases the banner when the screen goes away.
		if (adView != null)
			adView.destroy();
	}
}
