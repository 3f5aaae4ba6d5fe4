/*
 * Shows the device's videos grouped by parent directory in an expandable list, with one group per
 * directory and one child row per video, and starts playback, sharing, deletion or a details
 * dialog from those rows. The video list comes from the hosting MainActivity. reloadVideos copies
 * it, derives the distinct directories, then builds a per-directory child list whose indices match
 * the directory list. FolderListAdapter reads those two parallel lists directly, so any change to
 * them must be followed by notifyDataSetChanged on the UI thread. A rescan starts on
 * pull-to-refresh, on a "refresh" broadcast or through scheduleRefresh, and each rescan replaces
 * the adapter with a new instance.
 */
package com.cyrotro.bluerayvideoplayer.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotro.bluerayvideoplayer.MainActivity;
import com.cyrotro.bluerayvideoplayer.R;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AdManager;
import unnamed.FolderItem;
import unnamed.ImageLoader;
import unnamed.InterstitialAds;
import unnamed.VideoItem;

/**
 * Lifecycle order matters: onCreate registers the broadcast receiver and sets prefs and the ad
 * launcher, then onCreateView sets mainActivity before reloadVideos, which calls into it, and
 * builds the views last.
 */
public class FoldersFragment extends Fragment {
    private ExpandableListView folderList;
    private MainActivity mainActivity;
    private SwipeRefreshLayout swipeLayout;
    private FolderListAdapter adapter;
    /**
     * Holds only the most recently opened popup; each tap on a row's more button replaces it.
     */
    private PopupMenu popupMenu;
    public View rootView;
    private FolderRefreshReceiver refreshReceiver;
    AdManager activityLauncher;
    private SharedPreferences prefs;


    /**
     * Parallel to folders: entry i holds the videos whose parent directory equals
     * folders.get(i).getPath(). Both lists must keep the same length and order, or getChild and
     * getChildrenCount read the wrong group or go out of range.
     */
    private List<List<VideoItem>> childrenByFolder = new ArrayList<List<VideoItem>>();
    private List<FolderItem> folders = new ArrayList<FolderItem>();
    /**
     * Flat list of every video as returned by MainActivity.loadVideos; the whole list is handed to
     * the activity as the playlist on each play.
     */
    private List<VideoItem> videos = new ArrayList<VideoItem>();

    //to add a new folder item into collection of folders
    private void addFolder(String path) {
        // Adds path only if no existing FolderItem has an equal path, so folders holds no
        // duplicates and keeps first-seen order; for example, videos in /a, /b, /a give folders
        // [/a, /b]. The empty-list branch does the same as the not-found branch.
        if (folders.size() != 0) {
            boolean isExists = false;
            for (FolderItem fi : folders) {
                if (fi.getPath().equals(path)) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                FolderItem f = new FolderItem();
                f.setPath(path);
                folders.add(f);
            }
        } else {
            FolderItem f = new FolderItem();
            f.setPath(path);
            folders.add(f);
        }
    }

    /**
     * Appends to the child list at the index of the matching folder. If no folder matches, the
     * video is dropped without notice, so rebuildFolders must have run over the same videos first.
     */
    private void addVideo(String folder, VideoItem video) {
        if (folders.size() != 0) {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).getPath().equals(folder)) {
                    // The child list gets a new VideoItem copied field by field, not the instance
                    // held in videos.
                    VideoItem v = new VideoItem();
                    v.setTitle(video.getTitle());
                    v.setDisplayName(video.getDisplayName());
                    v.setFileName(video.getFileName());
                    v.setDuration(video.getDuration());
                    v.setId(video.getId());
                    v.setFormat(video.getFormat());
                    v.setPath(video.getPath());
                    v.setResolution(video.getResolution());
                    v.setSize(video.getSize());
                    v.setDateAdded(video.getDateAdded());
                    childrenByFolder.get(i).add(v);
                }
            }
        }
    }

    /**
     * Each broadcast with the "refresh" action, as filtered in onCreate, triggers a delayed
     * rescan.
     */
    class FolderRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh();
        }
    }

    private void initViews() {
        // rootView must already be inflated; onCreateView calls this only after inflating it.
        folderList = (ExpandableListView) rootView.findViewById(R.id.folder_expand_list);
        adapter = new FolderListAdapter(getActivity());
        folderList.setAdapter(adapter);
        // Passing null removes the default expand indicator; getGroupView draws its own arrow
        // instead.
        folderList.setGroupIndicator(null);
        folderList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View clickedView, int groupPosition, int childPosition, long id) {
                // A pending interstitial is cancelled before the code decides how to open the
                // chosen video.
                if (InterstitialAds.isActive()) {
                    InterstitialAds.cancel();
                }

                VideoItem item = (VideoItem) adapter.getChild(groupPosition, childPosition);
                String url = item.getPath();
                String title = item.getFileName();

                // With no interstitial ready, or for the last history path, the player opens at
                // once. The saved seek position is passed only when this path matches the last
                // history path; otherwise playback starts at 0.
                if (!InterstitialAds.isLoaded() || url.equals(prefs.getString("historyPath", ""))) {
                    Intent intent = new Intent(mainActivity, VideoPlayerActivity.class);
                    intent.putExtra("videoPath", url);
                    if (url.equals(getActivity().getSharedPreferences("video_player", getActivity().MODE_PRIVATE).getString("historyPath", ""))) {
                        intent.putExtra("historySeek", getActivity().getSharedPreferences("video_player", getActivity().MODE_PRIVATE).getLong("historySeek", 0));
                    } else {
                        intent.putExtra("historySeek", 0);
                    }
                    intent.putExtra("fileName", title);
                    activityLauncher.launch(intent);
                } else {
                    // When an ad is ready it plays before the video. The last history entry
                    // never gets here: it opens at once above.
                    InterstitialAds.showBeforePlaying(url, title);
                }

                // These three calls run on both branches, whether the player opened directly or an
                // ad was shown first. The playlist is the full flat video list, not just this
                // folder's videos.
                mainActivity.saveHistory(url, title);
                mainActivity.setPlaylist(videos);
                mainActivity.playVideo(url);
                return true;
            }
        });
        folderList.setOnCreateContextMenuListener(this);
        folderList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // Thumbnail loading pauses only during a fling; both the idle and the touch-scroll
                // states resume it.
                if (scrollState == SCROLL_STATE_FLING) {
                    adapter.pauseLoading();
                } else {
                    adapter.resumeLoading();
                }
            }
        });
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container3);
        swipeLayout.setColorSchemeResources(android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_blue_light, android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays up for 3 seconds before the rescan starts. It is turned off
                // right after the task is queued, before the scan ends, and showResult turns it
                // off again when the task finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        new FolderScanTask().execute();
                        swipeLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
    }

    /**
     * The Handler is bound to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread where onReceive runs.
     */
    public void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                new FolderScanTask().execute();
            }
        }, 500);
    }

    /**
     * Reads folders and childrenByFolder of the enclosing fragment directly. It owns an
     * ImageLoader, and each rescan replaces both the adapter and that loader.
     */
    class FolderListAdapter extends BaseExpandableListAdapter {
        private ImageLoader imageLoader;

        public FolderListAdapter(Context context) {
            imageLoader = new ImageLoader(context);
        }

        private String formatSize(double bytes)
        {
            // Rounds half up to 2 decimals, e.g. 1,500,000 bytes /
            // 1048576 = 1.4305… gives "1.43MB".
            double rounded = new BigDecimal(bytes / 1024.0D / 1024.0D).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            return rounded+"MB";
        }

        /**
         * The scroll listener set in initViews forwards fling and non-fling states here and to
         * resumeLoading.
         */
        public void pauseLoading()
        {
            imageLoader.pause();
        }

        public void showPopupMenu(final int childPosition, View anchor, final String path, final VideoItem video, final int groupPosition)
        {
            // Each menu option is tested in its own if, and the listener returns true for every
            // item, including any it does not handle.
            popupMenu = new PopupMenu(getActivity(), anchor);
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu2, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    if (menuItem.getItemId() == R.id.menu_share)
                        shareFile(path);

                    if (menuItem.getItemId() == R.id.menu_play){
                        String url = video.getPath();
                        String title = video.getFileName();

                        // This path starts the player with startActivity and shows no
                        // interstitial, unlike a child click that goes through AdManager. The seek
                        // rule is the same: the saved position is used only for the last history
                        // path.
                        Intent intent = new Intent(mainActivity, VideoPlayerActivity.class);
                        intent.putExtra("videoPath", url);
                        if (url.equals(getActivity().getSharedPreferences("video_player", getActivity().MODE_PRIVATE).getString("historyPath", ""))) {
                            intent.putExtra("historySeek", getActivity().getSharedPreferences("video_player", getActivity().MODE_PRIVATE).getLong("historySeek", 0));
                        } else {
                            intent.putExtra("historySeek", 0);
                        }
                        intent.putExtra("fileName", title);

                        startActivity(intent);
                        mainActivity.saveHistory(url, title);
                        mainActivity.setPlaylist(videos);
                        mainActivity.playVideo(url);
                    }

                    // path is the value that getChildView passes as video.getPath().
                    if (menuItem.getItemId() == R.id.menu_delete)
                        deleteVideo(path, video, groupPosition);

                    if (menuItem.getItemId() == R.id.menu_detail)
                    {
                        // setContentView is applied after show(), once the dialog has built its
                        // own content, so the custom detail layout replaces it.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.setContentView(R.layout.dialog_detail);
                        Button btnOk = (Button) window.findViewById(R.id.dialog_about_btn_cancel);
                        TextView fileName = (TextView) window.findViewById(R.id.file_name);
                        TextView fileLocation = (TextView) window.findViewById(R.id.file_location);
                        TextView fileSize = (TextView) window.findViewById(R.id.file_size);
                        TextView fileDate = (TextView) window.findViewById(R.id.file_date);
                        TextView fileDuration = (TextView) window.findViewById(R.id.file_duration);
                        TextView fileFormat = (TextView) window.findViewById(R.id.file_format);
                        TextView fileResolution = (TextView) window.findViewById(R.id.file_resolution);

                        fileResolution.setText(video.getResolution());
                        fileName.setText(video.getFileName());
                        // Location is the video's parent directory. The date is the file's
                        // last-modified time in the default-locale pattern, not the MediaStore
                        // date added.
                        fileLocation.setText(new File(video.getPath()).getParent());
                        fileSize.setText(formatSize(video.getSize()));
                        SimpleDateFormat dateFormat = new SimpleDateFormat();
                        fileDate.setText(dateFormat.format(new Date(new File(video.getPath()).lastModified())));

                        // This is the same hours, minutes and seconds split as in getChildView.
                        int sec = (int) (video.getDuration()/1000);
                        int min = sec / 60;
                        int hour = min / 60;
                        sec = sec % 60;
                        min = min % 60;

                        if(hour>0){
                            fileDuration.setText(String.format("%02d:%02d:%02d", hour, min,sec));
                        }else{
                            fileDuration.setText(String.format("%02d:%02d", min,sec));
                        }

                        fileFormat.setText(video.getFormat());
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                dialog.dismiss();
                            }
                        });
                        // Widens the dialog to 85% of the display width; for example, a 1080 px
                        // wide display gives 918 px.
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.width = (int)(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.85);
                        dialog.getWindow().setAttributes(params);

                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        protected void shareFile(String path)
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(new File(path));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("*/*");
            startActivity(Intent.createChooser(intent, "Share"));
        }

        /**
         * First removes the MediaStore row whose DATA column equals path, then the file itself if
         * it exists, then the in-memory entries.
         */
        public void deleteVideo(String path, VideoItem video, int groupPosition)
        {
            File file = new File(path);
            mainActivity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{path});
            if (file.exists()){
                file.delete();
            }

            videos.remove(video);
            childrenByFolder.get(groupPosition).remove(video);
            // When a folder loses its last video, the folder and its child list are removed at the
            // same index so the two parallel lists stay aligned.
            if(childrenByFolder.get(groupPosition).size() == 0){
                folders.remove(groupPosition);
                childrenByFolder.remove(groupPosition);
            }
            // Posted to the UI thread so the list redraws from the changed lists.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            mainActivity.setRefreshPending(true);
        }

        public void resumeLoading()
        {
            imageLoader.resume();
        }

        /**
         * Positions come straight from the list view; an out-of-range position throws
         * IndexOutOfBoundsException.
         */
        public Object getChild(int groupPosition, int childPosition)
        {
            return childrenByFolder.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are just positions within the group.
         */
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent)
        {
            final VideoItem video = childrenByFolder.get(groupPosition).get(childPosition);
            // A new row is inflated on every call; convertView is not reused.
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.video_list_item3, null);

            ImageView image = (ImageView) v.findViewById(R.id.image);
            TextView mTxtTitle = (TextView) v.findViewById(R.id.text);
            TextView mTxtResolution = (TextView) v.findViewById(R.id.size);
            final ImageView more = (ImageView) v.findViewById(R.id.more);
            TextView mDurationTV = (TextView) v.findViewById(R.id.duration);

            mTxtTitle.setText(video.getFileName());
            mTxtResolution.setText(video.getResolution());
            // Clears any image first, then the loader fills the view for this video's path.
            image.setImageDrawable(null);

            int sec = (int)(video.getDuration()/1000); // Convert Long to int
            int min = sec / 60; // get minutes
            int hour = min / 60; // get hours
            sec = sec % 60; // cut off minutes, seconds left
            min = min % 60; // cut off hours, minutes left
            // For example, 3,725,000 ms gives sec 3725, min 62 and hour 1, then sec 5 and min 2,
            // shown as "01:02:05". Under an hour only mm:ss is shown, so 125,000 ms shows "02:05".
            if(hour>0){
                mDurationTV.setText(String.format("%02d:%02d:%02d", hour, min,sec));
            }else{
                mDurationTV.setText(String.format("%02d:%02d", min,sec));
            }


            more.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View clickedView)
                {
                    showPopupMenu(childPosition, more, video.getPath(), video, groupPosition);
                }
            });

            imageLoader.displayThumbnail(image, video.getPath());
            // Child and group rows both carry two tags keyed by layout ids: the group position and
            // the child position. Group rows store -1 as the child position.
            v.setTag(R.layout.folder_group_list_item, groupPosition);
            v.setTag(R.layout.video_list_item3, childPosition);
            return v;
        }

        public int getChildrenCount(int groupPosition)
        {
            return childrenByFolder.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return folders.get(groupPosition);
        }

        public int getGroupCount() {
            return folders.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * The incoming view is overwritten with a freshly inflated group row. The arrow icon
         * follows isExpanded, and the title is the directory's absolute path.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            view = LayoutInflater.from(mainActivity).inflate(R.layout.folder_group_list_item, null);
            final TextView mTxtTitle = (TextView) view.findViewById(R.id.folder_group_item_text);
            final ImageView arrow = (ImageView) view.findViewById(R.id.folder_group_item_arrow_image);
            if (isExpanded)
                arrow.setImageResource(R.drawable.icon_stop_normal);
            else
                arrow.setImageResource(R.drawable.icon_open_normal);
            mTxtTitle.setText(folders.get(groupPosition).getPath());
            view.setTag(R.layout.folder_group_list_item, groupPosition);
            view.setTag(R.layout.video_list_item3, -1);
            return view;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Rescans the media list and swaps in a new adapter once the task is done. The rescan runs on
     * the main thread, so the lists the adapter reads never change while it draws.
     */
    class FolderScanTask extends AsyncTask<Void, Void, String[]>
    {
        private FolderScanTask(){
        }

        /**
         * Runs on the main thread from onPostExecute. It reloads the lists and swaps in a new
         * adapter, which brings a new ImageLoader, then clears the pull-to-refresh spinner.
         */
        protected void showResult(String[] result){
            reloadVideos();
            adapter = null;
            adapter = new FolderListAdapter(getActivity());
            folderList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            swipeLayout.setRefreshing(false); // Disable the progress bar
            super.onPostExecute(result);
        }

        /**
         * Does no work and returns null, so showResult always receives null.
         */
        protected String[] scanInBackground(Void... args){
            return null;
        }

        @Override
        protected String[] doInBackground(Void... params) {
            return scanInBackground(params);
        }
        @Override
        protected void onPostExecute(String[] result){
            showResult(result);
        }
    }

    /**
     * Must run after rebuildFolders. It creates one empty list per folder so indices line up, then
     * routes each video by the absolute path of its parent directory; for example, videos /a/x,
     * /b/y and /a/z give [[x, z], [y]].
     */
    private void rebuildChildren() {
        childrenByFolder.clear();
        if (folders.size() != 0) {
            for (int i = 0; i < folders.size(); i++) {
                childrenByFolder.add(new ArrayList<VideoItem>());
            }
        }
        for (final VideoItem video : videos) {
            // Each video path must have a parent directory, because getParentFile() returns null
            // when there is none.
            String parent = new File(video.getPath()).getParentFile().getAbsolutePath();
            addVideo(parent, video);
        }
    }

    /**
     * Rebuilds the distinct directory list from scratch, in the order the directories first appear
     * in videos.
     */
    private void rebuildFolders() {
        folders.clear();
        for (final VideoItem video : videos) {
            String parent = new File(video.getPath()).getParentFile().getAbsolutePath();
            addFolder(parent);
        }
    }

    /**
     * The order is fixed: videos first, then folders derived from videos, then the children
     * indexed by folders. Everything runs on the caller's thread.
     */
    private void reloadVideos() {
        videos.clear();
        videos.addAll(mainActivity.loadVideos());
        rebuildFolders();
        rebuildChildren();
    }

    /**
     * The lists are reloaded on the calling thread, but the redraw is posted to the UI thread.
     */
    public void refreshAdapter() {
        reloadVideos();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
        }
    }

    /**
     * The receiver registered on the activity here is unregistered in onDestroy, so the two calls
     * must stay paired.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh");
        refreshReceiver = new FolderRefreshReceiver();
        activityLauncher = new AdManager(getActivity());
        getActivity().registerReceiver(refreshReceiver, filter);
        // onChildClick reads "historyPath" from prefs to decide whether to open the player at
        // once.
        prefs = getActivity().getSharedPreferences("video_player", getActivity().MODE_PRIVATE);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.folder_main, container,
                false);

        // Must be set before reloadVideos, which calls mainActivity.loadVideos.
        mainActivity = (MainActivity) getActivity();
        reloadVideos();
        initViews();
        return rootView;
    }

    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(refreshReceiver);
    }

}
