package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK (com.onesignal:OneSignal is not served here). It keeps only
 * the start-up calls the app makes and connects to no push service.
 */
public class OneSignal {
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        /**
         * Empty; the real init starts the SDK.
         */
        public void init() {
        }
    }
}
