/*
 * Stand-in for the old ad SDK's AdView (the SDK is served by no registry here; ads are not rebuilt).
 * It is an empty view of a banner's height; every loadAd reports a received ad, never a failure.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {

	private AdListener adListener;

	/**
	 * This stub ignores adSize and adUnitId, while the SDK's AdView uses them to size and fetch
	 * its banner.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** As high as a banner (50dp), as wide as it may be. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				(int) (50 * getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (adListener != null) {
			adListener.onReceiveAd(this);
		}
	}

	public void destroy() {
		adListener = null;
	}
}
