/*
 * Shows the bundled about.html page in a WebView that fills the whole activity.
 */
package com.cyrotro.bluerayvideoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The drawer's About page: the app's name and version, shipped as an asset.
 */
public class WebviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and becomes the whole content view, so no layout file is
        // involved.
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/about.html");
    }
}
