/*
 * Checks the Folders page of MainActivity: videos grouped by parent folder in an
 * ExpandableListView, taps that start VideoPlayerActivity from a saved position, the row menu, and
 * pull-to-refresh. Before each test, a fresh Host seeds three videos in two folders and starts the
 * app. The setup then shows page 1 and expands every group. Row indices therefore count group
 * headers: row 0 is Movies, 1 is a.mp4, 2 is b.mp4, 3 is Clips and 4 is c.mp4.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.fragments.FoldersFragment;
import com.cyrotro.bluerayvideoplayer.fragments.VideosFragment;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The 800dp height leaves room for all five rows to be laid out, so getChildAt can reach each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class FoldersPageTest {
    Host h = new Host();
    MainActivity main;
    ViewPager pager;
    ExpandableListView list;
    /**
     * Paths of the three sample files and of their two folders, all set in start.
     */
    String a, b, c, movies, clips;

    @Before
    public void start() {
        b = h.addVideo("Movies", "b.mp4", 3_000_000, 125_000, "1280x720");
        a = h.addVideo("Movies", "a.mp4", 1_500_000, 3_725_000, "1920x1080");
        c = h.addVideo("Clips", "c.mp4", 2_000_000, 60_000, "640x480");
        movies = new File(a).getParent();
        clips = new File(c).getParent();
        main = h.start();
        pager = main.findViewById(R.id.activity_main_view_pager);
        // Shows page 1 so that its expandable list is the visible page.
        pager.setCurrentItem(1);
        list = ((FoldersFragment) MainActivity.getFragment(1)).rootView.findViewById(R.id.folder_expand_list);
        // Expanding every group makes the child rows exist, which both texts and getChildAt rely
        // on.
        expandAll();
    }

    void expandAll() {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        // Idling lets the list lay out the newly expanded rows before a test reads them.
        Host.idle(500);
    }

    /** The shown texts, a line per row. */
    static String texts(View view) {
        // A TextView gives its text plus a space, or nothing when it is not shown. A list view
        // ends each child's text with a newline, which gives the expected strings their one line
        // per row. Any other group joins its children's texts.
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText() + " " : "";
        }
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s += texts(((ViewGroup) view).getChildAt(i)) + (view instanceof AbsListView ? "\n" : "");
        }
        return s;
    }

    /**
     * Opens the row's more button, then clicks the item-th entry of the latest popup's list. The
     * tests below use 0 for share, 1 for play, 2 for delete and 3 for details.
     */
    void rowMenu(int row, int item) {
        list.getChildAt(row).findViewById(R.id.more).performClick();
        ((ListView) shadowOf(h.app).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        Host.idle(100);
    }

    @Test
    public void groupsByFolder() {
        // In the expected order, a.mp4 comes before b.mp4 although b was added first. Durations
        // show as mm:ss under an hour and hh:mm:ss above it: 3,725,000 ms shows as 01:02:05, and
        // 125,000 ms as 02:05.
        assertEquals(movies + " \na.mp4 1920x1080 01:02:05 \nb.mp4 1280x720 02:05 \n" + clips + " \nc.mp4 640x480 01:00 \n",
                texts(list));
    }

    @Test
    public void childTapPlaysFromSavedPosition() {
        // With history saved for b, the tap on b's row must pass 7000 as historySeek. The later
        // tap on a has no saved history and passes 0.
        main.getSharedPreferences("video_player", 0).edit().putString("historyPath", b).putLong("historySeek", 7000).commit();
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(b + " b.mp4 7000", intent.getStringExtra("videoPath") + " " + intent.getStringExtra("fileName")
                + " " + intent.getLongExtra("historySeek", -1));
        // Index 1 is b's place in this page's list of a, b and c.
        assertEquals(1, h.service.get().getCurrentIndex());
        // The service still holds another page's order (c, b, a): the tap's index is in this list.
        java.util.List<unnamed.VideoItem> other = new java.util.ArrayList<>(h.service.get().getPlaylist());
        java.util.Collections.reverse(other);
        main.setPlaylist(other);
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(0, ((Number) shadowOf(main).getNextStartedActivity().getExtras().get("historySeek")).longValue());
        assertEquals(0, h.service.get().getCurrentIndex());
    }

    @Test
    public void rowMenuSharePlayDetails() {
        rowMenu(1, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " " + Uri.fromFile(new File(a)),
                chooser.getAction() + " " + send.getAction() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
        rowMenu(1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName() + " " + a + " a.mp4", play.getComponent().getClassName() + " "
                + play.getStringExtra("videoPath") + " " + play.getStringExtra("fileName"));
        rowMenu(1, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The expected date uses SimpleDateFormat's default pattern for the default locale.
        String date = new SimpleDateFormat().format(new Date(new File(a).lastModified()));
        String shown = "";
        for (int id : new int[] {R.id.file_name, R.id.file_location, R.id.file_size, R.id.file_date,
                R.id.file_duration, R.id.file_format, R.id.file_resolution}) {
            shown += ((TextView) dialog.findViewById(id)).getText() + " ";
        }
        // 1,500,000 bytes shows as 1.43MB, since 1,500,000 / 1024 / 1024 ≈ 1.43.
        assertEquals("a.mp4 " + movies + " 1.43MB " + date + " 01:02:05 video/mp4 1920x1080 ", shown);
        dialog.findViewById(R.id.dialog_about_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteDropsRowThenEmptyGroup() {
        // Deleting a at row 1 leaves Movies, b, Clips and c, so c is then at row 3. Deleting c
        // empties Clips, and the group must go too.
        rowMenu(1, 2);
        rowMenu(3, 2);
        assertFalse(new File(a).exists() || new File(c).exists());
        // loadVideos returns one entry, so only b is left in the store as well as on disk.
        assertEquals(1, main.loadVideos().size());
        assertEquals(movies + " \nb.mp4 1280x720 02:05 \n", texts(list));
        pager.setCurrentItem(0);
        Host.idle(100);
        assertEquals("b.mp4 1280x720 02:05 \n",
                texts(((VideosFragment) MainActivity.getFragment(0)).rootView.findViewById(R.id.videos_list)));
    }

    @Test
    public void pullToRefreshRescans() throws Exception {
        list.performItemClick(list.getChildAt(2), 2, 0);
        // Runs AsyncTasks inline, so the rescan finishes within the idles below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames wait for the clock: otherwise the spinning spinner's frames push it on.
        ShadowChoreographer.setPaused(true);
        // d.mp4 is added after the start, so it can only appear if the refresh rescans the store.
        h.addVideo("Clips", "d.mp4", 1000, 5_000, "320x240");
        ViewGroup swipe = (ViewGroup) list.getParent();
        long t = SystemClock.uptimeMillis();
        // A downward drag of 620 px, in 50 px steps from near the top and all at one timestamp,
        // must pull the refresh layout far enough to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 630; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 630, 0));
        Host.idle(200);
        // The spinner's animation ends; Robolectric's view animations don't tell the spinner view.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The swipe layout holds two children, so 1 - indexOfChild(list) picks the spinner, the
        // child that is not the list.
        end.invoke(swipe.getChildAt(1 - swipe.indexOfChild(list)));
        Host.idle(2900);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        Host.idle(100);
        expandAll();
        assertEquals(movies + " \na.mp4 1920x1080 01:02:05 \nb.mp4 1280x720 02:05 \n" + clips
                + " \nc.mp4 640x480 01:00 \nd.mp4 320x240 00:05 \n", texts(list));
        // The tap's playlist is this page's list, so it follows the rescan too.
        assertEquals(4, h.service.get().getPlaylist().size());
    }
}
