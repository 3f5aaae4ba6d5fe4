/*
 * Gets the media store's videos from MainActivity, keeps them sorted and, during a search,
 * filtered, and shows them through a ListView and a GridView, of which only one is visible. The
 * activity drives the fragment by calling sort, filter, refreshList, showList and showGrid, and
 * each data change notifies both adapters. A tap launches the player, possibly after an ad, saves
 * the history and hands the shown list to the activity as its playlist. While a list is flinging,
 * thumbnail loading is paused.
 */
package com.cyrotro.bluerayvideoplayer.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.MainActivity;
import com.cyrotro.bluerayvideoplayer.MediaPlayService;
import com.cyrotro.bluerayvideoplayer.R;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AdManager;
import unnamed.ImageLoader;
import unnamed.VideoItem;

/**
 * Shows every video of the media store as a list or a grid, in the sort MainActivity chose.
 * allVideos holds all of them in that sort; videos holds the ones shown (all, or those the search
 * text matches). Both are replaced, never changed in place, since the list handed to the service
 * as its playlist must keep its order.
 */
public class VideosFragment extends Fragment {
    public View rootView;
    private MainActivity mainActivity;
    private ListView listView;
    private GridView gridView;
    private VideoAdapter listAdapter;
    private VideoAdapter gridAdapter;
    private ImageLoader imageLoader;
    private AdManager activityLauncher;
    private SharedPreferences prefs;
    /**
     * Copied from MainActivity in onCreate; after that only sort() changes them, so the fragment
     * keeps its own copy of the sort.
     */
    private int sortBy;
    private boolean sortAscending;
    /**
     * After refreshList, allVideos and videos are the same list object; sort and filter then give
     * each its own list.
     */
    private List<VideoItem> allVideos = new ArrayList<VideoItem>();
    private List<VideoItem> videos = new ArrayList<VideoItem>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment works only under MainActivity, because the cast fails under any other host.
        mainActivity = (MainActivity) getActivity();
        activityLauncher = new AdManager(mainActivity);
        imageLoader = new ImageLoader(mainActivity);
        // Read in play for the saved history path and position.
        prefs = mainActivity.getSharedPreferences("video_player", Context.MODE_PRIVATE);
        sortBy = mainActivity.sortBy;
        sortAscending = mainActivity.sortAscending;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.videos_main, container, false);
        listView = (ListView) rootView.findViewById(R.id.videos_list);
        gridView = (GridView) rootView.findViewById(R.id.videos_grid);
        // Both adapters read the same videos field, so one notifyAdapters call keeps the list and
        // the grid in step.
        listAdapter = new VideoAdapter(R.layout.video_list_item);
        gridAdapter = new VideoAdapter(R.layout.video_grid_item);
        listView.setAdapter(listAdapter);
        gridView.setAdapter(gridAdapter);
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes videos directly, since both adapters serve that list unchanged;
                // during a search this is the filtered list.
                play(videos.get(position));
            }
        };
        listView.setOnItemClickListener(clickListener);
        gridView.setOnItemClickListener(clickListener);
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnails wait during a fling, as on the folders page.
                if (scrollState == SCROLL_STATE_FLING) {
                    imageLoader.pause();
                } else {
                    imageLoader.resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        listView.setOnScrollListener(scrollListener);
        gridView.setOnScrollListener(scrollListener);
        // Loads before the first show, so the view opens already filled in the sort copied in
        // onCreate.
        refreshList();
        // The activity's isListModel picks which view starts visible; the other is set to GONE.
        if (mainActivity.isListModel) {
            showList();
        } else {
            showGrid();
        }
        return rootView;
    }

    /**
     * Opens the player as a tap on the folders page does. The saved position is passed only when
     * this path is the saved history path, read before saveHistory replaces it. The playlist is
     * set before playVideo, which looks the path up in it.
     */
    private void play(VideoItem video) {
        String url = video.getPath();
        String title = video.getFileName();
        Intent intent = new Intent(mainActivity, VideoPlayerActivity.class);
        intent.putExtra("videoPath", url);
        // Only the last played video resumes from its saved position; any other video starts from
        // 0.
        if (url.equals(prefs.getString("historyPath", ""))) {
            intent.putExtra("historySeek", prefs.getLong("historySeek", 0));
        } else {
            // 0L keeps the extra a long in both branches, so the player reads the same type either
            // way.
            intent.putExtra("historySeek", 0L);
        }
        intent.putExtra("fileName", title);
        // launch may show an interstitial first and start the player only when it closes, but it
        // returns at once, so the next three lines run before the player opens.
        activityLauncher.launch(intent);
        mainActivity.saveHistory(url, title);
        // During a search, only the matching videos become the playlist.
        mainActivity.setPlaylist(videos);
        mainActivity.playVideo(url);
    }

    /**
     * Orders by the key, both directions; the date is the file's last-modified time. Equal keys
     * keep their order.
     */
    public void sort(int sortBy, boolean ascending) {
        this.sortBy = sortBy;
        this.sortAscending = ascending;
        // The two lists are sorted separately, so a search keeps its matches and only their order
        // changes.
        allVideos = sorted(allVideos);
        videos = sorted(videos);
        notifyAdapters();
    }

    private List<VideoItem> sorted(List<VideoItem> list) {
        // Captured once, so the comparator uses the key that was in effect when sorted was called.
        final int key = sortBy;
        Comparator<VideoItem> comparator = new Comparator<VideoItem>() {
            @Override
            public int compare(VideoItem a, VideoItem b) {
                // Example: with SORT_SIZE ascending, sizes 300, 100, 200 come out as 100, 200,
                // 300; descending gives 300, 200, 100.
                if (key == MainActivity.SORT_SIZE) {
                    return Long.compare(a.getSize(), b.getSize());
                } else if (key == MainActivity.SORT_DURATION) {
                    return Long.compare(a.getDuration(), b.getDuration());
                } else if (key == MainActivity.SORT_DATE) {
                    return Long.compare(new File(a.getPath()).lastModified(), new File(b.getPath()).lastModified());
                }
                // Any other key, an unknown one included, falls back to name order ignoring case,
                // so "b.mp4" sorts after "A.mp4".
                return a.getFileName().compareToIgnoreCase(b.getFileName());
            }
        };
        // Sorts a copy, so the list passed in, which may already be the service's playlist, keeps
        // its order.
        List<VideoItem> result = new ArrayList<VideoItem>(list);
        Collections.sort(result, sortAscending ? comparator : Collections.reverseOrder(comparator));
        return result;
    }

    /**
     * Shows the videos whose file name contains the text, ignoring case, in the current sort.
     */
    public void filter(String text) {
        List<VideoItem> matches = new ArrayList<VideoItem>();
        // Filters allVideos, not the shown list, so each new search starts from every video and
        // the matches come out in the current sort.
        for (VideoItem video : allVideos) {
            // Example: "cat" matches "Concatenate.mp4". An empty text matches every name, so
            // filter("") shows all videos again.
            if (video.getFileName().toLowerCase().contains(text.toLowerCase())) {
                matches.add(video);
            }
        }
        videos = matches;
        notifyAdapters();
    }

    /**
     * Reloads every video from the media store and shows them all in the current sort.
     */
    public void refreshList() {
        // sorted works on a copy, so the list the activity returns is not reordered.
        allVideos = sorted(mainActivity.loadVideos());
        // The two fields share one list until the next sort or filter replaces videos.
        videos = allVideos;
        notifyAdapters();
    }

    public void showGrid() {
        // Only visibility changes; both views keep their adapters and data, so switching needs no
        // reload.
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    public void showList() {
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void notifyAdapters() {
        // Both adapters are notified even though one view is hidden, so the hidden view is current
        // when it is shown.
        listAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * One adapter per view mode over the same shown videos; layout is the row or the cell.
     */
    class VideoAdapter extends BaseAdapter {
        private final int layout;

        VideoAdapter(int layout) {
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the sort or the filter does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row always has the right layout, because each adapter serves only one
            // view.
            if (v == null) {
                v = LayoutInflater.from(mainActivity).inflate(layout, parent, false);
            }
            // Durations are in milliseconds; dividing by 1000 gives whole seconds for formatTime,
            // so 125400 ms becomes 125.
            VideoItem video = videos.get(position);
            ImageView image = (ImageView) v.findViewById(R.id.video_thumb);
            ((TextView) v.findViewById(R.id.video_name)).setText(video.getFileName());
            ((TextView) v.findViewById(R.id.video_resolution)).setText(video.getResolution());

            ((TextView) v.findViewById(R.id.video_duration)).setText(
                    MediaPlayService.formatTime((int) (video.getDuration() / 1000)));

            // Clears the recycled row's old thumbnail so it isn't shown for the new video while
            // the loader works; a cached thumbnail is set at once.
            image.setImageDrawable(null);
            imageLoader.displayThumbnail(image, video.getPath());
            return v;
        }
    }
}
