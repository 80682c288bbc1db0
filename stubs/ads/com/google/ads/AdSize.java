/*
 * Stand-in for the old ad SDK's AdSize (the SDK is served by no registry here; ads are not rebuilt).
 */
package com.google.ads;

public class AdSize {

	/**
	 * This stub's BANNER carries no width or height, unlike the SDK's BANNER, which is 320 by 50
	 * dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
