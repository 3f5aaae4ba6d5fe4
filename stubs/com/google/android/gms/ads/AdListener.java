package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK (play-services-ads is not served here): told when an ad closes.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
