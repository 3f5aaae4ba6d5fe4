/*
 * Exercises the hand-off between VideoPlayerActivity and MediaPlayService: playing on in the
 * background with a notification driven by broadcasts, a floating window player, and the service
 * being stopped when the main activity is destroyed. Each test starts from three videos, a and b
 * in Movies and c in Clips, and a started Host. play taps a row on the Videos page and builds the
 * activity from the recorded start, open sets it up and fires its surface, and notification and
 * text read the posted notification by inflating its remote views. The asserted playback positions
 * are the sums of the idles between steps.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.PresetReverb;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.fragments.VideosFragment;
import com.cyrotro.bluerayvideoplayer.views.WindowVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import unnamed.InterstitialAds;

/** Background play, the window player and the stopping of an idle service (jobs 15, 16, 17). */
@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest {
    Host h = new Host();
    /**
     * These hold the paths returned by addVideo, which the tests compare against intent extras.
     */
    String a, b, c;

    @Before
    public void start() {
        a = h.addVideo("Movies", "a.mp4", 1000, 20_000, "320x240");
        b = h.addVideo("Movies", "b.mp4", 1000, 30_000, "320x240");
        c = h.addVideo("Clips", "c.mp4", 1000, 10_000, "320x240");
        h.start();
    }

    /** A tap on the Videos page, then the player it opens, playing. */
    private ActivityController<VideoPlayerActivity> play(int position) {
        // Row positions follow the page's name order, so 0 is a.mp4 (20 s), 1 is b.mp4 (30 s) and
        // 2 is c.mp4 (10 s).
        ListView list = ((VideosFragment) MainActivity.getFragment(0)).rootView.findViewById(R.id.videos_list);
        list.performItemClick(null, position, 0);
        // The tap only records a start request, so the player activity is built here from that
        // recorded intent.
        return open(shadowOf(h.app).getNextStartedActivity());
    }

    private ActivityController<VideoPlayerActivity> open(Intent intent) {
        ActivityController<VideoPlayerActivity> p = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // The player is set up, its surface is fired and a short idle lets queued work run, so
        // every caller gets a player that is already running.
        Host.fireSurface(p.get().findViewById(R.id.vv), 0, 0);
        Host.idle(100);
        return p;
    }

    private PopupMenu more(VideoPlayerActivity p) {
        p.findViewById(R.id.more).performClick();
        // The click shows the menu but does not return it, so the PopupMenu is read from the
        // activity's popupMenu field.
        return ReflectionHelpers.getField(p, "popupMenu");
    }

    private Notification notification() {
        // Id 21 is the notification the background player posts; this returns null while none is
        // shown.
        return shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(21);
    }

    private String text(int id) {
        // The RemoteViews are inflated into a throwaway FrameLayout so their text views can be
        // read.
        View v = notification().contentView.apply(h.app, new FrameLayout(h.app));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void send(String action, long ms) {
        h.app.sendBroadcast(new Intent(action));
        Host.idle(ms);
    }

    @Test
    public void backgroundPlay() {
        ActivityController<VideoPlayerActivity> p = play(1);
        Host.idle(3900);
        more(p.get()).getMenu().performIdentifierAction(R.id.play_background, 0);
        // The player finishes exactly 1000 ms after the background choice: it is still open at 999
        // ms and finishing at 1000 ms.
        Host.idle(999);
        assertFalse(p.get().isFinishing());
        Host.idle(1);
        assertTrue(p.get().isFinishing());
        p.pause().stop().destroy();
        Host.idle(300);
        assertEquals("b.mp4", text(R.id.tv_title));
        // The idles so far add up to 100 + 3900 + 1000 + 300 = 5300 ms into b, which is shown as
        // 00:05.
        assertEquals("00:05", text(R.id.tv_duration));
        h.main.pause().stop().destroy();
        // Destroying the main activity must not stop the service while it plays in the background.
        assertNull(shadowOf(h.app).getNextStoppedService());

        // The first pi_play pauses playback, so after 2000 ms the position still reads 00:05.
        send("pi_play", 2000);
        assertEquals("00:05", text(R.id.tv_duration));
        // The second pi_play resumes: 5.3 s plus 2 s gives 7.3 s, shown as 00:07.
        send("pi_play", 2000);
        assertEquals("00:07", text(R.id.tv_duration));
        // pi_exit removes the notification and stores the position, 7300 ms, as historySeek.
        send("pi_exit", 2000);
        assertNull(notification());
        assertEquals(7300, h.app.getSharedPreferences("video_player", 0).getLong("historySeek", 0), 100);
        // pi_play after an exit brings the notification back and resumes from 7.3 s; 1000 ms later
        // it reads 00:08.
        send("pi_play", 1000);
        assertEquals("00:08", text(R.id.tv_duration));
        // pi_next moves to c from its start, so 1000 ms later it reads 00:01.
        send("pi_next", 1000);
        assertEquals("c.mp4", text(R.id.tv_title));
        assertEquals("00:01", text(R.id.tv_duration));

        Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(c, reopen.getStringExtra("videoPath"));
        assertEquals(1000, reopen.getLongExtra("historySeek", 0), 100);
        // Reopening the player from the notification's intent removes the notification and leaves
        // the service's own player paused.
        p = open(reopen);
        assertNull(notification());
        assertFalse(h.service.get().isPlaying());
        PopupMenu menu = more(p.get());
        assertFalse(menu.getMenu().findItem(R.id.play_background).isVisible());
        // play_background is hidden while background play is on; picking play_background_cancle
        // turns the flag off.
        menu.getMenu().performIdentifierAction(R.id.play_background_cancle, 0);
        assertFalse(InterstitialAds.isBackgroundPlay());

        // After the cancel, pi_play still posts a notification, and pi_next takes it away again.
        send("pi_play", 300);
        assertNotNull(notification());
        send("pi_next", 100);
        assertNull(notification());
    }

    /** The window player's view among the windows shown, or null. */
    private View shown() {
        // The window player is found by scanning every view the window manager holds for one
        // containing window_video.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(h.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.window_video) != null) {
                return v;
            }
        }
        return null;
    }

    /** The player's window button, and the window the service shows, playing. */
    private View window(int position) {
        ActivityController<VideoPlayerActivity> p = play(position);
        // 3000 ms here, plus 100 ms in open and 100 ms below, puts playback near 3200 ms, the
        // position windowPlayer and the full-screen intent expect.
        Host.idle(3000);
        p.get().findViewById(R.id.window_btn).performClick();
        assertTrue(p.get().isFinishing());
        // The window button finishes the player; it is destroyed here so that only the floating
        // window is left.
        p.pause().stop().destroy();
        View w = shown();
        Host.fireSurface(w.findViewById(R.id.window_video), 0, 0);
        Host.idle(100);
        return w;
    }

    private static void touch(View v, int action, float x, float y) {
        // The event goes straight to the view's touch listener, skipping normal dispatch, and the
        // idle lets any posted work run.
        shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, action, x, y, 0));
        Host.idle(100);
    }

    private static int icon(View v) {
        // Returns the resource id the ImageView's drawable was created from, which is how the play
        // and pause icons are told apart.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void windowPlayer() throws InterruptedException {
        // With overlay permission granted, the window button shows the window instead of asking
        // for permission.
        ShadowSettings.setCanDrawOverlays(true);
        View w = window(1);
        WindowVideoView video = w.findViewById(R.id.window_video);
        assertEquals(3200, video.getCurrentPosition(), 100);
        assertTrue(((PresetReverb) ReflectionHelpers.getField(video, "reverb")).getEnabled());
        View play = w.findViewById(R.id.play_img);
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.screen_stop, icon(play));
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.screen_play, icon(play));

        View bar = w.findViewById(R.id.videoview_bar);
        // Two unmoved taps in a row: the first hides the control bar and the second shows it
        // again.
        for (int shown : new int[] {View.GONE, View.VISIBLE}) {
            touch(w, MotionEvent.ACTION_DOWN, 0, 0);
            touch(w, MotionEvent.ACTION_UP, 0, 0);
            assertEquals(shown, bar.getVisibility());
        }
        // The bar hides itself once 3000 ms pass without a touch.
        Host.idle(3000);
        assertEquals(View.GONE, bar.getVisibility());

        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        int x = lp.x, y = lp.y, width = lp.width, height = lp.height;
        touch(w, MotionEvent.ACTION_DOWN, 100, 100);
        touch(w, MotionEvent.ACTION_MOVE, 150, 130);
        touch(w, MotionEvent.ACTION_UP, 150, 130);
        // A drag from (100,100) to (150,130) moves the window by the same offset, 50 and 30.
        assertEquals(x + 50, lp.x);
        assertEquals(y + 30, lp.y);
        View zoom = w.findViewById(R.id.zoom_img);
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoom, MotionEvent.ACTION_MOVE, 200, 100);
        touch(zoom, MotionEvent.ACTION_MOVE, 2000, 100);
        touch(zoom, MotionEvent.ACTION_UP, 2000, 100);
        // Only the first 100 px of the zoom drag count, so the jump to x 2000 adds nothing more;
        // the height keeps the window's ratio, height * newWidth / width.
        assertEquals(width + 100, lp.width);
        assertEquals(height * lp.width / width, lp.height);
        // A press held past a tap and a press on the zoom handle, both released unmoved.
        touch(w, MotionEvent.ACTION_DOWN, 300, 300);
        Thread.sleep(150);
        touch(w, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(x + 50, lp.x);
        assertEquals(y + 30, lp.y);
        touch(zoom, MotionEvent.ACTION_DOWN, 400, 100);
        touch(zoom, MotionEvent.ACTION_UP, 400, 100);
        assertEquals(width + 100, lp.width);

        w.findViewById(R.id.back_img).performClick();
        // The back button removes the window, and the service then reports it as not shown.
        assertNull(shown());
        assertFalse(h.service.get().isWindowShown());

        // The full-screen button closes the window and starts the player on a, near the 3200 ms it
        // had reached.
        window(0).findViewById(R.id.full_img).performClick();
        assertNull(shown());
        Intent full = shadowOf(h.app).getNextStartedActivity();
        assertEquals(a, full.getStringExtra("videoPath"));
        assertEquals(3200, full.getLongExtra("historySeek", 0), 100);

        window(2);
        // c is 10 s long, so 3.2 s plus 7 s runs past its end and the window closes on its own.
        Host.idle(7000);
        assertNull(shown());

        window(1);
        // Destroying the service also removes a window that is still showing.
        h.service.destroy();
        assertNull(shown());
    }

    @Test
    public void windowPermissionRefused() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<VideoPlayerActivity> p = play(0);
        p.get().findViewById(R.id.window_btn).performClick();
        // With overlay permission refused, the window button asks for it through the overlay
        // settings screen and waits for the result.
        Intent ask = shadowOf(p.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // A cancelled result shows the pemission_tip2 toast and no window.
        shadowOf(p.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(h.app.getString(R.string.pemission_tip2), ShadowToast.getTextOfLatestToast());
        assertNull(shown());
    }

    @Test
    public void mainStopsIdleService() {
        // Destroying the main activity with nothing played in the background stops
        // MediaPlayService.
        h.main.pause().stop().destroy();
        assertEquals(MediaPlayService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
    }
}
