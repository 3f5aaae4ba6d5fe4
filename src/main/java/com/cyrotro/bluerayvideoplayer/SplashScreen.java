/*
 * Shows a splash layout, initializes OneSignal and, when the network is available, refreshes the
 * rating status that MainActivity later checks. After two seconds it starts MainActivity whether
 * or not a network is available, and then finishes.
 */
package com.cyrotro.bluerayvideoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.onesignal.OneSignal;

import unnamed.AdManager;
import unnamed.AppRatingPrefs;

public class SplashScreen extends Activity {
    AdManager adHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.splash_screen);
        adHelper = new AdManager(this);
        OneSignal.startInit(this).init();
        if (AdManager.isNetworkAvailable(getApplicationContext())) {
            AppRatingPrefs.refreshRatingStatus(getApplicationContext());
        }

        // The handler is created on the thread running onCreate, so the launch runs there. Calling
        // finish afterwards means back navigation does not return to the splash.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (AdManager.isNetworkAvailable(getApplicationContext())) {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                } else {
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);

                }
                finish();
            }
        }, 2000);
    }
}
