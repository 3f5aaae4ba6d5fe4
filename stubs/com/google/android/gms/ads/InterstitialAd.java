package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's full-screen ad (play-services-ads is not served here). No ad ever
 * loads, so isLoaded() is false and show() shows nothing.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Listener is dropped, so onAdClosed never fires.
     */
    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
