/*
 * Stand-in for the old ad SDK's AdRequest (the SDK is served by no registry here; ads are not rebuilt).
 */
package com.google.ads;

/**
 * This stub's AdRequest holds no settings, while the SDK's AdRequest takes keywords, test devices
 * and similar options.
 */
public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
