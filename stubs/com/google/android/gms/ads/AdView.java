package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner (play-services-ads is not served here). It never has an ad,
 * so it stays empty and hidden.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * Empty, unlike the SDK, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
