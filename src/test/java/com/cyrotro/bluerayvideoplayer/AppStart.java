/*
 * Host seeds the media store and builds the service, the splash screen and MainActivity, then lets
 * the looper run before reading the views. The test reads the TabLayout's titles and the first
 * fragment's rootView, and it asserts nothing, so its only result is the printed report.
 */
package com.cyrotro.bluerayvideoplayer;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric from SplashScreen with three sample videos, grants the storage
 * permission as the user would, and prints what the main screen shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Host host = new Host();
        host.addVideo("Movies", "b.mp4", 3_000_000, 125_000, "1280x720");
        host.addVideo("Movies", "a.mp4", 1_000_000, 3_725_000, "1920x1080");
        host.addVideo("Clips", "c.mp4", 2_000_000, 60_000, "640x480");
        MainActivity main = host.start();
        // Half a second of main-looper time runs the work posted during the start before any view
        // is read.
        Host.idle(500);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        StringBuilder out = new StringBuilder("\n== " + main.getClass().getSimpleName() + " ==\ntabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        out.append("\nvideos page:\n");
        // getFragment(0) is cast to VideosFragment, so this only runs while the first page is that
        // fragment.
        texts(((com.cyrotro.bluerayvideoplayer.fragments.VideosFragment) MainActivity.getFragment(0)).rootView, out);
        System.out.println(out);
    }

    /**
     * Walks the tree depth first. A shown, non-empty TextView adds one indented line, and any
     * ViewGroup recurses into its children in order. Hidden or empty text views, and other leaf
     * views, add nothing.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
