/*
 * Opens the private "video_player" preferences file for every subclass; the video list and the
 * background player read their saved history from this same file.
 */
package com.cyrotro.bluerayvideoplayer.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Gives its subclasses the app's "video_player" preferences, ready once onCreate has run.
 */
public class BaseActivity extends AppCompatActivity {
    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until super.onCreate has run in a subclass, preferences is still null.
        preferences = getSharedPreferences("video_player", MODE_PRIVATE);
    }
}
