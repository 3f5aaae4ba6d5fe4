/*
 * Holds one interstitial per instance: the constructor starts loading it, and launch shows it
 * ahead of starting an intent when it is ready, or else starts the intent at once. It also loads
 * banners and checks connectivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Starts the activity's intents, after an interstitial ad when one is loaded, and loads its banner.
 */
public class AdManager {
    private final Activity activity;
    private final InterstitialAd interstitial;

    public AdManager(Activity activity) {
        this.activity = activity;
        interstitial = new InterstitialAd(activity);
        // Loading starts here, so an ad can be ready only for launches made some time after
        // construction.
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network or when that network is not yet connected.
        return info != null && info.isConnected();
    }

    public void loadBanner(LinearLayout container, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void startWithInterstitial(Intent intent) {
        // Both starters behave exactly like launch.
        launch(intent);
    }

    public void startWithAd(Intent intent) {
        launch(intent);
    }

    /** Shows the interstitial first when one is loaded, and starts the intent once it closes. */
    public void launch(final Intent intent) {
        // Nothing here loads a new ad after show, so once this instance's ad has been shown, later
        // launches start directly.
        if (interstitial.isLoaded()) {
            // The listener is set on every launch, so closing the ad starts the intent of the
            // latest launch.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    activity.startActivity(intent);
                }
            });
            interstitial.show();
        } else {
            activity.startActivity(intent);
        }
    }
}
