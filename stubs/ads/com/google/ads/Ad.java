/*
 * Stand-in for the old ad SDK's Ad (the SDK is served by no registry here; ads are not rebuilt).
 */
package com.google.ads;

/**
 * This stub's Ad declares no methods, while the SDK's Ad declares methods such as loadAd and
 * isReady.
 */
public interface Ad {
}
