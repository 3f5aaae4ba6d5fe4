/*
 * Covers the app's shell: the splash screen's timing and rating counter, the storage-permission
 * refusal dialog, the drawer items and the intents they start, the one-time rating dialog, and the
 * AppRatingPrefs and ScreenUtils helpers. online swaps the active network and returns the previous
 * one, so a test can restore it. next drains the queue of started activities and keeps only the
 * newest. tap opens the drawer, acts on one item and runs scroll frames until the drawer has
 * closed, then returns the newest start.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppRatingPrefs;
import unnamed.ScreenUtils;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    final Application app = RuntimeEnvironment.getApplication();

    private NetworkInfo online(NetworkInfo info) {
        // Passing null leaves the device with no active network, which is how the tests go
        // offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return was;
    }

    /** The newest activity start (the shadow hands them newest first); older ones are dropped. */
    private Intent next() {
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // When nothing was started this is null, which the tests use to assert that no activity
        // was started.
        return last;
    }

    @Test
    public void splashOpensMainAfterTwoSecondsThenBindsAndBuildsPager() {
        NetworkInfo net = online(null);
        // The first pass runs offline and the second online, with the original network restored;
        // the rating status read after each pass equals the pass index, 0 then 1.
        for (int i = 0; i < 2; i++) {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
            Host.idle(1999);
            assertNull(next());
            Host.idle(1);
            // The main activity starts exactly 2000 ms after the splash is created, not at 1999
            // ms.
            assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            assertEquals(i, AppRatingPrefs.getRatingStatus(app));
            online(net);
        }
        new Host().start();
        // Starting the main screen binds exactly one service connection and builds a two-page
        // pager whose second page is "Folders".
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("Folders", MainActivity.pagerAdapter.getPageTitle(1));
        assertEquals(2, MainActivity.pagerAdapter.getCount());
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle(10);
    }

    @Test
    public void refusalDialogCannotBeCancelled() {
        Host h = new Host();
        h.registerService();
        MainActivity m = h.startFromSplash();
        h.answerPermission(false);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        // The dialog cannot be cancelled, so a back press leaves it showing.
        d.onBackPressed();
        assertTrue(d.isShowing());
        Object asked = shadowOf(m).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(DialogInterface.BUTTON_POSITIVE);
        // When the system still allows a rationale, the positive button requests the permission
        // again, so the last request changes.
        assertNotSame(asked, shadowOf(m).getLastRequestedPermission());
        assertFalse(m.isFinishing());

        h.answerPermission(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // Once the rationale is no longer allowed, the positive button opens this app's details
        // page in Settings and finishes the activity.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(m.isFinishing());

        h.startFromSplash();
        h.answerPermission(false);
        // This drains starts left from the restart, so the null check below sees only what the
        // negative button started, which is nothing.
        next();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(h.main.get().isFinishing());
        assertNull(next());
    }

    private Intent tap(MainActivity m, int id) {
        DrawerLayout d = m.findViewById(R.id.drawer_layout);
        d.openDrawer(GravityCompat.START, false);
        // Id 0 closes the drawer with a back press instead of picking a menu item.
        if (id == 0) {
            m.onBackPressed();
        } else {
            ((NavigationView) m.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        }
        // Fifty frames of 16 ms, about 800 ms, let the drawer finish its closing slide before the
        // check.
        for (int i = 0; i < 50; i++) {
            d.computeScroll(); // the frames that drive the closing slide
            Host.idle(16);
        }
        assertFalse(d.isDrawerOpen(GravityCompat.START));
        return next();
    }

    @Test
    public void drawerItems() {
        MainActivity m = new Host().start();
        next();
        // With no historyPath stored, "last play" starts nothing.
        assertNull(tap(m, R.id.last_play));
        m.getSharedPreferences("video_player", 0).edit().putString("historyPath", "/sdcard/Movies/b.mp4")
                .putLong("historySeek", 125000).commit();
        Intent last = tap(m, R.id.last_play);
        assertEquals(VideoPlayerActivity.class.getName(), last.getComponent().getClassName());
        assertEquals("/sdcard/Movies/b.mp4", last.getStringExtra("videoPath"));
        // The stored seek of 125000 ms is resumed 3000 ms earlier, at 122000.
        assertEquals(122000, last.getLongExtra("historySeek", -1));
        m.getSharedPreferences("video_player", 0).edit().putLong("historySeek", 2000).commit();
        // A seek of 2000 ms would go below zero after stepping back 3000 ms, so it starts at 0.
        assertEquals(0, tap(m, R.id.last_play).getLongExtra("historySeek", -1));

        String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        Intent share = tap(m, R.id.nav_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store link with "&hl=en" appended, while "rate" opens the bare
        // link.
        assertEquals(store + "&hl=en", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://search?q=pub:cyrotro", tap(m, R.id.nav_freeaps).getDataString());
        assertEquals(store, tap(m, R.id.nav_rate).getDataString());
        Intent about = tap(m, R.id.nav_about);
        WebView web = (WebView) ((ViewGroup) Robolectric.buildActivity(WebviewActivity.class, about).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());

        online(null);
        assertNull(tap(m, R.id.nav_share));
        assertNull(tap(m, R.id.nav_freeaps));
        // Offline, share and free apps each show the no-connection toast and start nothing, which
        // makes two toasts.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No Internet Connection Available.", ShadowToast.getTextOfLatestToast());
        // The last tap checks that a back press closes the open drawer.
        tap(m, 0);
    }

    @Test
    public void ratingDialogOnFirstOnlineStartOnly() {
        Host h = new Host();
        h.start();
        // The first start while online shows the rating dialog, and it cannot be cancelled.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        next();
        // Tapping the rating row opens the store page and dismisses the dialog.
        d.findViewById(R.id.dialog_rating_layout).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), next().getDataString());
        assertFalse(d.isShowing());
        h.startFromSplash();
        Host.idle(100);
        // On the next start no new dialog is shown, so the latest dialog is still the first one.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void ratingAndScreenRules() {
        assertEquals(0, AppRatingPrefs.getRatingStatus(app));
        // Refreshing raises the status from 0 to 1; after markRated, a refresh sets it back to 0.
        AppRatingPrefs.refreshRatingStatus(app);
        assertEquals(1, AppRatingPrefs.getRatingStatus(app));
        AppRatingPrefs.markRated(app);
        AppRatingPrefs.refreshRatingStatus(app);
        assertEquals(0, AppRatingPrefs.getRatingStatus(app));

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, ScreenUtils.getScreenWidth(app));
        assertEquals(dm.heightPixels, ScreenUtils.getScreenHeight(app));
        // At xhdpi one dp is 2 px, so 1.3 dp gives 2.6 px, which comes out as 3.
        assertEquals(3, ScreenUtils.dpToPx(app, 1.3f));
        int status = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(app.getResources().getDimensionPixelSize(status), ScreenUtils.getStatusBarHeight(app));
        assertFalse(ScreenUtils.hasNavigationBar(app));
        assertEquals(0, ScreenUtils.getNavigationBarHeight(app));
        // Making the real display 96 px taller than the usable height gives an extra height of 96,
        // and that gap counts as a navigation bar.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(dm.heightPixels + 96);
        assertEquals(96, ScreenUtils.getExtraHeight(app));
        assertTrue(ScreenUtils.hasNavigationBar(app));
        int nav = app.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        assertEquals(app.getResources().getDimensionPixelSize(nav), ScreenUtils.getNavigationBarHeight(app));
    }
}
