/*
 * Checks the main screen's Videos page: the listing, each sort key in both directions and that the
 * chosen sort survives a restart, the grid and list switch, search filtering, and the intent and
 * playlist that a tap hands to the player. The fixture differs on every key: b is 3 MB, 125 s,
 * 1280x720; a is 1 MB, 3725 s, 1920x1080; c is 2 MB, 60 s, 640x480. addVideos builds a fresh Host
 * with these three, and start runs it and idles 500 ms. shown reduces the visible rows to their
 * first letters, so each order is asserted as a short string.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.fragments.VideosFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class VideosPageTest {
    Host h;
    MainActivity main;
    String a, b, c;

    @Before
    public void start() {
        addVideos();
        main = h.start();
        Host.idle(500);
    }

    void addVideos() {
        h = new Host();
        // b is added before a, so a name order of "abc" has to come from sorting, not from the
        // order of insertion.
        b = h.addVideo("Movies", "b.mp4", 3_000_000, 125_000, "1280x720");
        a = h.addVideo("Movies", "a.mp4", 1_000_000, 3_725_000, "1920x1080");
        c = h.addVideo("Clips", "c.mp4", 2_000_000, 60_000, "640x480");
    }

    VideosFragment page() {
        return (VideosFragment) MainActivity.getFragment(0);
    }

    AbsListView view(int id) {
        return (AbsListView) page().rootView.findViewById(id);
    }

    /** The first letters of the names shown, in order; "" when the view is hidden. */
    static String shown(AbsListView list) {
        String s = "";
        // A hidden view yields "", which lets the toggle test tell the visible view from the
        // hidden one.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            s += ((TextView) list.getChildAt(i).findViewById(R.id.video_name)).getText().charAt(0);
        }
        return s;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    Menu menu() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    void tap(int id) {
        menu().performIdentifierAction(id, 0);
        Host.idle(100);
    }

    @Test
    public void listsAllByName() {
        View row = view(R.id.videos_list).getChildAt(0);
        assertEquals("abc", shown(view(R.id.videos_list)));
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05.
        assertEquals("a.mp4 1920x1080 01:02:05",
                text(row, R.id.video_name) + " " + text(row, R.id.video_resolution) + " " + text(row, R.id.video_duration));
    }

    @Test
    public void sortBySizeFlipsAndIsKept() {
        // Sorting by size first goes up, a (1 MB), c (2 MB), b (3 MB); a second tap flips it and
        // renames the menu item.
        tap(R.id.menu_sort_size);
        assertEquals("acb", shown(view(R.id.videos_list)));
        tap(R.id.menu_sort_size);
        assertEquals("bca", shown(view(R.id.videos_list)));
        assertEquals("Size  (descending)", menu().findItem(R.id.menu_sort_size).getTitle().toString());
        h.main.pause().stop().destroy();
        // A fresh host and restart still show "bca", so the sort choice is kept across a restart.
        addVideos();
        main = h.start();
        Host.idle(500);
        assertEquals("bca", shown(view(R.id.videos_list)));
    }

    @Test
    public void sortRulesEachKeyBothWays() {
        // The modification times make the date order go up as b, c, a, distinct from every other
        // key.
        new File(a).setLastModified(3_000_000);
        new File(b).setLastModified(1_000_000);
        new File(c).setLastModified(2_000_000);
        int[] keys = {MainActivity.SORT_NAME, MainActivity.SORT_SIZE, MainActivity.SORT_DURATION, MainActivity.SORT_DATE};
        // Ascending by name gives abc, by size acb (1, 2, 3 MB), by duration cba (60 s, 125 s,
        // 3725 s) and by date bca; descending is each one reversed.
        String[] ascending = {"abc", "acb", "cba", "bca"};
        for (int k = 0; k < keys.length; k++) {
            page().sort(keys[k], true);
            Host.idle(100);
            assertEquals(ascending[k], shown(view(R.id.videos_list)));
            page().sort(keys[k], false);
            Host.idle(100);
            assertEquals(new StringBuilder(ascending[k]).reverse().toString(), shown(view(R.id.videos_list)));
        }
    }

    @Test
    public void gridAndListToggle() {
        tap(R.id.change);
        assertEquals("abc", shown(view(R.id.videos_grid)));
        assertEquals("", shown(view(R.id.videos_list)));
        // The change and change2 items swap visibility, so only the control for the other layout
        // is offered.
        assertEquals("false true", menu().findItem(R.id.change).isVisible() + " " + menu().findItem(R.id.change2).isVisible());
        tap(R.id.change2);
        assertEquals("abc", shown(view(R.id.videos_list)));
        assertEquals("", shown(view(R.id.videos_grid)));
        assertEquals("true false", menu().findItem(R.id.change).isVisible() + " " + menu().findItem(R.id.change2).isVisible());
    }

    @Test
    public void searchFiltersAndCloseShowsAll() {
        MenuItem search = menu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("A", false);
        Host.idle(100);
        assertEquals("a", shown(view(R.id.videos_list)));
        search.collapseActionView();
        Host.idle(100);
        // Collapsing the search clears the filter and shows all three again.
        assertEquals("abc", shown(view(R.id.videos_list)));
    }

    @Test
    public void tapPlaysWithShownPlaylist() {
        // b is stored as the history video at 7000 ms, so only playing b should carry that seek.
        main.getSharedPreferences("video_player", 0).edit().putString("historyPath", b).putLong("historySeek", 7000).commit();
        tap(R.id.menu_sort_size);
        ListView list = (ListView) view(R.id.videos_list);
        // After the size sort the rows are a, c, b, so position 2 is b.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(b + " b.mp4 7000", intent.getStringExtra("videoPath") + " " + intent.getStringExtra("fileName")
                + " " + intent.getLongExtra("historySeek", -1));
        assertEquals(b, main.getHistoryPath());
        String playlist = "";
        for (VideoItem v : h.service.get().getPlaylist()) {
            playlist += v.getFileName().charAt(0);
        }
        // The service gets the playlist in the shown order, with the current index pointing at the
        // tapped row.
        assertEquals("acb 2", playlist + " " + h.service.get().getCurrentIndex());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // a is not the history video, so its start carries a seek of 0.
        assertEquals(0, shadowOf(main).getNextStartedActivity().getLongExtra("historySeek", -1));
    }
}
