/*
 * Runs the app's main screen: a navigation drawer, a toolbar whose menu sorts, searches and
 * switches the video list between list and grid, and a two-page pager holding a video list and a
 * folder view. Startup begins in onCreate, which restores the sort and view settings, loads the
 * banner and the drawer, and then asks for storage write permission. Once that permission is held,
 * bindPlayService binds the playback service, and onServiceConnected builds the pager. The static
 * pagerAdapter therefore stays null until that connection, and the menu and search handlers reach
 * the video page through it. Sort settings and the last played file are kept in shared
 * preferences; sort settings are written in onDestroy and the played file in saveHistory.
 */
package com.cyrotro.bluerayvideoplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.cyrotro.bluerayvideoplayer.app.BaseActivity;
import com.cyrotro.bluerayvideoplayer.fragments.FoldersFragment;
import com.cyrotro.bluerayvideoplayer.fragments.VideosFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdManager;
import unnamed.AppRatingPrefs;
import unnamed.InterstitialAds;
import unnamed.VideoPagerAdapter;
import unnamed.VideoItem;

/**
 * Acts as the ServiceConnection for the binding made in bindPlayService, and as the drawer's item
 * listener, so drawer taps arrive in onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements ServiceConnection,NavigationView.OnNavigationItemSelectedListener{
    /**
     * Set from the current orientation when the service connects and updated in
     * onConfigurationChanged; being public static, it can be read without a reference to this
     * activity.
     */
    public static boolean
            isLandscape;
    /**
     * Null until onServiceConnected runs initViewPager, and set back to null in onDestroy;
     * getFragment and every menu handler go through it.
     */
    public static VideoPagerAdapter pagerAdapter;


    /**
     * Preference keys under which onDestroy saves, and onCreate restores, the view model flag, the
     * sort direction and the sort field.
     */
    public static String listModelKey = "is_list_model";
    static String
            sortAscKey = "is_sort_asc",
            sortByKey = "sort_by";

    /**
     * Sort field codes kept in sortBy and passed to VideosFragment.sort; SORT_NAME is the default
     * when no saved value exists.
     */
    public static final int SORT_DATE  = 3;
    public static final int SORT_DURATION  = 1;
    public static final int SORT_NAME  = 2;
    public static final int SORT_SIZE  = 0;
    public static boolean isWebVideo=false;
    public static boolean sortChangedStatic =false;

    /**
     * Returns a pager page by index, 0 for videos and 1 for folders, in the order initViewPager
     * adds them; it throws NullPointerException when the pager has not been built yet or was
     * cleared in onDestroy.
     */
    public static Fragment getFragment(int index){
        return pagerAdapter.getItem(index);
    }
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    String[] tabTitles;
    Toolbar toolbar;
    AdManager adManager;
    private View playIconLayout;
    private ImageView playIcon;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; playVideo and setPlaylist
     * call it directly, so they need a live connection.
     */
    private MediaPlayService playService;
    /**
     * Both pages are created along with the activity and handed to the pager in a fixed order by
     * initViewPager; onPageScrolled also uses them directly to fade their root views.
     */
    private FoldersFragment
            foldersFragment = new FoldersFragment();
    private List<Fragment> fragments = new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView appInfoText;
    private SharedPreferences.Editor prefsEditor;
    private Intent lastPlayIntent;
    /**
     * Set by showGridMode and showListMode so that the next onPrepareOptionsMenu swaps the two
     * view-mode items; that pass clears it again.
     */
    private boolean menuNeedsRefresh = false;
    /**
     * isListModel is restored in onCreate, saved in onDestroy, and flipped by onPrepareOptionsMenu
     * each time that method handles a pending view-mode change.
     */
    public boolean listViewActive = true, isListModel = true;
    private boolean toolbarVisible=true;
    /**
     * Set through setRefreshPending; the next onPageSelected refreshes the page just selected and
     * clears the flag, so each request refreshes one page.
     */
    private boolean fragmentRefreshPending = false;
    /**
     * Handle returned by InterstitialAds.bindToService. It is static, so it belongs to the class
     * rather than to one instance; while it is non-null, bindPlayService makes no new binding.
     */
    private static InterstitialAds.AdHandle mediaBinding;
    /**
     * True from onPause or onDestroy until the next onResume.
     */
    boolean paused = false;
    /**
     * Current sort, restored in onCreate. Choosing the active field again flips the direction;
     * choosing a different field resets the direction to ascending.
     */
    public boolean sortAscending=true;
    public int sortBy=SORT_NAME;
    private VideosFragment videosFragment = new VideosFragment();
    /**
     * The single permission requested at startup with request code 1; granting it leads to
     * bindPlayService.
     */
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private int viewMode=0; // 0 - list mode, 1 grid mode


    /**
     * Requests only the permissions not yet granted. If none are missing, it goes straight to
     * bindPlayService. Otherwise the answer comes back through onRequestPermissionsResult with
     * the same requestCode.
     */
    private void requestPermissionsIfNeeded(Activity activity, String[] permissions, int requestCode) {
        // check all permission
        List<String> needPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(permission);
            }
        }

        // all permissions are granted
        if (needPermissions.isEmpty()) {
            bindPlayService();
        } else { // some permission could not be granted
            // Copies the missing names into an array, the form that requestPermissions takes; with
            // the one entry of permissions missing, needArray has length 1.
            String[] needArray = new String[needPermissions.size()];

            for (int i = 0; i < needPermissions.size(); i++) {
                needArray[i] = needPermissions.get(i);
            }
            // The answer arrives later in onRequestPermissionsResult, which acts only on request
            // code 1.
            ActivityCompat.requestPermissions(activity, needArray, requestCode);
        }
    }
    /**
     * Builds an intent that opens this app's details page in system settings. From API 9 on it
     * uses the standard details action with a package URI; at API 8 and below it targets the
     * settings app's details screen by class name and passes the package as an extra. The two
     * checks together cover every API level, so the intent always gets an action.
     */
    private Intent buildAppSettingsIntent(){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }
    /**
     * Walks every result entry. A granted entry calls bindPlayService, which binds only once. A
     * denied entry opens a dialog that cannot be dismissed. An empty grantResults array does
     * nothing.
     */
    private void handlePermissionResult(final Activity activity, final String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            // Copied into a final local so the dialog's click listener can look up the denied
            // permission by this index.
            final int index = i;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                bindPlayService();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.tip));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(getString(R.string.pemission_tip));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // True when the user denied the permission without choosing never to be
                        // asked again, so asking again can still show the prompt; otherwise the
                        // system would not prompt, so the user is sent to app settings and this
                        // screen closes.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
                            // Asks again with the activity's own list rather than with the result
                            // array; the answer returns through request code 1 as before.
                            requestPermissionsIfNeeded(activity, MainActivity.this.permissions, 1);
                        } else {
                            startActivity(buildAppSettingsIntent());
                            finish();
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });

                // Not cancelable, so the dialog can only be left through one of its two buttons.
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }
    /**
     * Titles for the two pager tabs, in page order. They must exist before onServiceConnected runs
     * initViewPager, which hands them to the adapter.
     */
    private void initTabTitles(){
        tabTitles=new String[]{getString(R.string.videos),getString(R.string.folders)};
    }
    /**
     * Wires drawer taps to onNavigationItemSelected, inflates the drawer header and keeps
     * references to its views, makes the toolbar the action bar, and attaches the drawer toggle.
     */
    private void initNavigation(){
        /***************************************nav menu items click listeners*******************************************/
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        /**************************************nav header setup***************************************************************/
        View header = navigationView.inflateHeaderView(R.layout.nav_header_main);
        playIconLayout = header.findViewById(R.id.play_icon_layout);
        playIcon =  (ImageView) header.findViewById(R.id.play_icon_layout_icon);
        appInfoText =  (TextView) header.findViewById(R.id.play_icon_layout_app_info);
        /******************************************set toolbar as actionbar*************************************************/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.toolbar_tilte));
        setSupportActionBar(toolbar);
        // Toolbar item taps go to menuItemClickListener, which handles the view-mode and sort
        // items.
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        // Shows the home button, which the drawer toggle created below turns into the drawer icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /*****************************************DrawerLyout toggle buttion**********************************************************/
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);       ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this , drawerLayout,
                toolbar,R.string.app_name,R.string.status_bar_notification_info_overflow){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle listens to drawer movement, so its icon follows the drawer as it opens and
        // closes.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Sets the toggle icon to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }
    /**
     * Builds the two-page pager and its tabs. It is called only from onServiceConnected, so the
     * pages appear only after the play service connects.
     */
    private void initViewPager(){
        /*********************************ViewPager Setup***********************************************************/
        viewPager = (ViewPager) findViewById(R.id.activity_main_view_pager);
        fragments.add(videosFragment);
        fragments.add(foldersFragment);
        // A limit of 2 keeps both pages alive off screen, so their rootView fields stay set for
        // the cross-fade and for the refresh calls below.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter=new VideoPagerAdapter(getSupportFragmentManager(),fragments,tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
                // cross-fade the two pages while swiping
                switch(position){
                    // Position 0 with offset 0.3, that is 30% of the way to the folders page,
                    // gives the videos page alpha 0.7 and the folders page alpha 0.3.
                    case 0:
                        if(videosFragment.rootView !=null){
                            videosFragment.rootView.setAlpha(1-positionOffset);
                            foldersFragment.rootView.setAlpha(positionOffset);
                        }
                        break;

                    // At position 1 the offset is normally 0, which gives the videos page alpha 0
                    // and the folders page full alpha.
                    case 1:
                        if(videosFragment.rootView !=null){
                            videosFragment.rootView.setAlpha(positionOffset);
                            foldersFragment.rootView.setAlpha(1-positionOffset);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state){
            }

            @Override
            public void onPageSelected(final int position){
                // Page 0 shows the toolbar's search, view and sort items, and page 1 hides them.
                // The flag set here is read by onPrepareOptionsMenu, which the two invalidate
                // calls trigger.
                switch(position){
                    case 0:
                        setToolbarVisible(true);
                        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                        invalidateOptionsMenu();
                        // Uses up a pending refresh request for the page now being shown.
                        if(fragmentRefreshPending){
                            ((VideosFragment)pagerAdapter.getItem(0)).refreshList();
                            fragmentRefreshPending=false;
                        }
                        break;

                    case 1:
                        setToolbarVisible(false);
                        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                        invalidateOptionsMenu();
                        if(fragmentRefreshPending){
                            ((FoldersFragment)pagerAdapter.getItem(1)).refreshAdapter();
                            fragmentRefreshPending=false;
                        }
                        break;
                }
            }
        });
        /*****************************tablayout setup*******************************************************************/
        tabLayout=(TabLayout) findViewById(R.id.tablayout);
        // Creates one tab per pager page, using the titles the adapter was given.
        tabLayout.setupWithViewPager(viewPager);
    }
    /**
     * Passes the list to the play service; this needs a connected service, because playService is
     * null before the connection.
     */
    public void setPlaylist(List<VideoItem> videoItemList) {playService.setPlaylist(videoItemList);}
    /*****************************play service listners*****************************************************************************************************/
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's local binder, so the service object is reached directly.
        playService = ((MediaPlayService.LocalBinder) service).getService();
        // Any orientation other than portrait counts as landscape here, and the ad helper receives
        // the same value.
        isLandscape =(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT);
        InterstitialAds.setLandscape(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_PORTRAIT);
        // The pager is built only at this point, so the fragments exist only once the service is
        // reachable.
        initViewPager();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // pagerAdapter and the pages stay in place; only calls that go through playService lose
        // their target.
        playService = null;
    }
    /******************************end of play service listner**********************************************************************/

    private String getHistoryFileName() {
        // The name stored alongside the last played path by saveHistory; empty when nothing has
        // been saved.
        return preferences.getString("fileName", "");
    }

    /**
     * Releases the play service binding and clears the handle, so a later bindPlayService binds
     * afresh.
     */
    public void unbindPlayService() {
        if (mediaBinding != null) {
            InterstitialAds.unbindFromService(mediaBinding);
            mediaBinding = null;
        }
    }
    /**
     * Delegates to the service, which looks up the path itself; this needs a connected service.
     */
    public void playVideo(String videoPath) {
        playService.selectIndexByPath(videoPath);
    }
    /**
     * Stores the path and name under the keys read by getHistoryPath and getHistoryFileName;
     * commit writes them synchronously.
     */
    public void saveHistory(String path, String fileName) {
        prefsEditor = preferences.edit();
        prefsEditor.putString("historyPath", path);
        prefsEditor.putString("fileName", fileName);
        prefsEditor.commit();
    }
    /**
     * Records a refresh request that is carried out at the next page change in onPageSelected.
     */
    public void setRefreshPending(boolean refreshFlag){
        fragmentRefreshPending= refreshFlag;
    }
    /**
     * Binds at most once while mediaBinding holds a handle. Both the initial permission check and
     * each granted result call this, so repeated calls create no second binding.
     */
    public void bindPlayService() {
        if (mediaBinding == null) {
            mediaBinding = InterstitialAds.bindToService(this, this);
        }
    }
    public void setToolbarVisible(boolean b){toolbarVisible =b;}
    /**
     * Queries every video in external media storage, ordered by title, and maps each row to a
     * VideoItem. It returns an empty list when the query yields no cursor, and
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. The cursor is
     * closed after the loop.
     */
    public List<VideoItem> loadVideos() {
        List<VideoItem> videoItemList = new ArrayList<>();

        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null,
                MediaStore.Video.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    videoItemList.add(new VideoItem(id, title, album, artist, displayName, mimeType, path, resolution, size, duration));

                }
            cursor.close();
            }

        return videoItemList;

    }

    /******************************Menu For All*****************************************************************************************************/
    public Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch(item.getItemId()){
                case R.id.change:
                    showGridMode();
                    break;
                case R.id.change2:
                    showListMode();
                    break;
                case R.id.menu_sort_size:
                    if (sortBy == SORT_SIZE) {
                        sortAscending = !sortAscending;
                    } else {
                        sortBy = SORT_SIZE;
                        sortAscending = true;
                    }
                    ((VideosFragment)pagerAdapter.getItem(0)).sort(SORT_SIZE, sortAscending);
                    getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    invalidateOptionsMenu();
                    break;
                case R.id.menu_sort_duration:
                    if (sortBy == SORT_DURATION) {
                        sortAscending = !sortAscending;
                    } else {
                        sortBy = SORT_DURATION;
                        sortAscending = true;
                    }
                    ((VideosFragment)pagerAdapter.getItem(0)).sort(SORT_DURATION, sortAscending);
                    getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    invalidateOptionsMenu();
                    break;
                case R.id.menu_sort_date:
                    if (sortBy == SORT_DATE) {
                        sortAscending = !sortAscending;
                    } else {
                        sortBy = SORT_DATE;
                        sortAscending = true;
                    }
                    ((VideosFragment)pagerAdapter.getItem(0)).sort(SORT_DATE, sortAscending);
                    getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    invalidateOptionsMenu();
                    break;
                case R.id.menu_sort_name:
                    if(sortBy==SORT_NAME){
                        sortAscending=!sortAscending;
                    }else{
                        sortBy=SORT_NAME;
                        sortAscending=true;
                    }
                    ((VideosFragment)pagerAdapter.getItem(0)).sort(SORT_NAME,sortAscending);
                    getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    invalidateOptionsMenu();
                    break;
            }
            // Reports every tap as handled, including item ids not listed above.
            return true;
        }
    };
    /**
     * Switches the video page to grid and sets viewMode to 1. With menuNeedsRefresh set and
     * isListModel true, the next onPrepareOptionsMenu hides the grid item, shows the list item and
     * sets isListModel to false.
     */
    public void showGridMode(){
        menuNeedsRefresh = true;
        listViewActive = false;
        isListModel = true;
        ((VideosFragment)pagerAdapter.getItem(0)).showGrid();
        viewMode=1;
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        invalidateOptionsMenu();
    }
    /**
     * Switches the video page to list and sets viewMode to 0. With isListModel false, the next
     * onPrepareOptionsMenu shows the grid item, hides the list item and sets isListModel back to
     * true.
     */
    public void showListMode(){
        menuNeedsRefresh = true;
        listViewActive = true;
        isListModel = false;
        ((VideosFragment)pagerAdapter.getItem(0)).showList();
        viewMode=0;
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        invalidateOptionsMenu();
    }
    /******************************End of Menus******************************************************************************************************/
    public String getHistoryPath() {
        return preferences.getString("historyPath", "");
    }
    /**
     * Starts the player only when a saved path exists, passing the path, the name and an adjusted
     * position. A saved position of 10000 ms starts playback at 7000, and anything under 3000
     * starts at 0.
     */
    public void resumeLastPlayed() {
        String historyPath = getHistoryPath();
        String historyFileName = getHistoryFileName();
        long historySeek = getHistorySeek();
        // resume a few seconds before the saved position
        historySeek=historySeek<3000?0:historySeek-3000;
        if (!"".equals(historyPath)) {

            lastPlayIntent = new Intent(this, VideoPlayerActivity.class);
            lastPlayIntent.putExtra("videoPath", historyPath);
            lastPlayIntent.putExtra("historySeek", historySeek);
            lastPlayIntent.putExtra("fileName", historyFileName);
            // The intent is handed to the ad manager to start, rather than started directly.
            adManager.startWithInterstitial(lastPlayIntent);

        }
    }
    /**
     * 0 when no position has been saved.
     */
    private long getHistorySeek() {
        return preferences.getLong("historySeek", 0);
    }
    /************************************Configuration Changed*******************************************************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            InterstitialAds.setLandscape(true);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
            InterstitialAds.setLandscape(false);
        }
    }
    /***********************************End of Configuration Changed*****************************************************************************************/

    /*********************************************Activity Result****************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from request 99, the permission check runs again, and it binds the service if
        // the permission is now granted.
        if (99 == requestCode) {
            requestPermissionsIfNeeded(this, permissions, 1);
        }
    }
    /*********************************************End of Activity Result****************************************************************************************/
    @Override
    public void onBackPressed() {
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Sort and view settings load before the layout.
        sortAscending=preferences.getBoolean(sortAscKey, true);
        sortBy=preferences.getInt(sortByKey, SORT_NAME);
        isListModel=preferences.getBoolean(listModelKey, true);
        setContentView(R.layout.activity_main);
        // Created before loadBanner and before any drawer action that starts activities through
        // it.
        adManager=new AdManager(this);

        // Status 1 shows a rating prompt that can only be left through its button; that button
        // opens the store page and records the rating.
        if(AppRatingPrefs.getRatingStatus(this)==1){
            final Dialog dialog = new Dialog(MainActivity.this, R.style.Theme_AppCompat_Dialog);
            dialog.setContentView(R.layout.dialog_rating1);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            Button ratnow = (Button) dialog.findViewById(R.id.dialog_rating_layout);
            ratnow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+MainActivity.this.getApplicationContext().getPackageName()));
                    MainActivity.this.startActivity(intent);
                    AppRatingPrefs.markRated(MainActivity.this);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        final LinearLayout adContainer =  (LinearLayout) findViewById(R.id.fb_banner_container_main);
        AdView adView=(AdView) findViewById(R.id.admon_banner_container_main) ;
       adManager.loadBanner(adContainer,adView);
        // The tab titles must exist before the service connection builds the pager. The permission
        // request comes last because, if the permission is already granted, it starts binding the
        // service at once.
        initTabTitles();
        initNavigation();
        requestPermissionsIfNeeded(this, permissions, 1);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.file_menu, menu);
        //===============Sorting Menu==========================
        switch (sortBy) {
            case SORT_SIZE:
                if (!sortAscending) {
                    menu.findItem(R.id.menu_sort_size).setTitle(getString(R.string.menu_sort_size) + "  " + getString(R.string.menu_sort_des));
                } else {
                    menu.findItem(R.id.menu_sort_size).setTitle(getString(R.string.menu_sort_size) + "  " + getString(R.string.menu_sort_asc));
                }
                break;
            case SORT_DURATION:
                if (!sortAscending) {
                    menu.findItem(R.id.menu_sort_duration).setTitle(getString(R.string.menu_sort_duration) + "  " + getString(R.string.menu_sort_des));
                } else {
                    menu.findItem(R.id.menu_sort_duration).setTitle(getString(R.string.menu_sort_duration) + "  " + getString(R.string.menu_sort_asc));
                }
                break;
            case SORT_NAME:
                if(!sortAscending){
                    menu.findItem(R.id.menu_sort_name).setTitle(getString(R.string.menu_sort_name)+"  "+getString(R.string.menu_sort_des));
                }else{
                    menu.findItem(R.id.menu_sort_name).setTitle(getString(R.string.menu_sort_name)+"  "+getString(R.string.menu_sort_asc));
                }
                break;
            case SORT_DATE:
                if(!sortAscending){
                    menu.findItem(R.id.menu_sort_date).setTitle(getString(R.string.menu_sort_date)+"  "+getString(R.string.menu_sort_des));
                }else{
                    menu.findItem(R.id.menu_sort_date).setTitle(getString(R.string.menu_sort_date)+"  "+getString(R.string.menu_sort_asc));
                }
                break;
        }
        //====================End of Sorting Menu ===============
        //=====================Searching Menu impliments Start====

        final MenuItem searchItem = menu.findItem(R.id.search);
        // Filtering runs on the video page at every text change; submit returns false, so the view
        // keeps its default handling.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((VideosFragment)pagerAdapter.getItem(0)).filter(newText);
                return false;
            }
        });
        searchView.setSubmitButtonEnabled(false);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {


            // Called when the action bar search text has been collapsed
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ((VideosFragment)pagerAdapter.getItem(0)).refreshList();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        //=====================End of Menu impliments===========================================
        return true;
    }
    /**************************************Destroy Method************************************************************************************************************/
    @Override
    protected void onDestroy() {
        // Reads three service states before unbinding, then stops the service only when all three
        // are false, meaning not playing, no popup window and no notification. Otherwise the
        // service keeps running after this screen closes.
        boolean isPlaying=playService != null && playService.isPlaying();
        final boolean isPopUpShowing = playService != null && playService.isWindowShown();
        final boolean isNotificationShowing = playService != null && playService.isNotificationShown();
        unbindPlayService();
        if (!isPlaying && !isPopUpShowing && !isNotificationShowing) {
            stopService(new Intent(this, MediaPlayService.class));
            Log.d("stopservice", "==");
        }
        // Resets the ad_shown flag in a separate preferences file.
        getSharedPreferences("video_player", MODE_PRIVATE).edit().putBoolean("ad_shown", false).commit();
        // Clearing the static reference stops the class from holding on to this activity's pages.
        pagerAdapter=null;
        paused=true;
        // Saves the sort and view settings that onCreate reads back.
        preferences.edit().putBoolean(sortAscKey, sortAscending).commit();
        preferences.edit().putInt(sortByKey, sortBy).commit();
        preferences.edit().putBoolean(listModelKey, isListModel).commit();
        super.onDestroy();
    }
    /**************End Of  Destroy Method********************************************************************************************************/
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.last_play) {
            resumeLastPlayed();
        }else if(id==R.id.nav_share){
            if (!AdManager.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(this, "No Internet Connection Available.", Toast.LENGTH_SHORT).show();

            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares a text link to this app's store page.
                String sAux = "https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"&hl=en";
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                adManager.startWithAd(sendIntent);
            }
        }else if(id==R.id.nav_freeaps){
            if (!AdManager.isNetworkAvailable(getApplicationContext())) {
                Toast.makeText(this, "No Internet Connection Available.", Toast.LENGTH_SHORT).show();

            } else {
                // A market URI that opens a search for the publisher named in the resources.
                String uri = "market://search?q=pub:"+ getResources().getString(R.string.account_name);
                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        }else if(id==R.id.nav_about){
            Intent intent=new Intent(getApplicationContext(), WebviewActivity.class);
            adManager.startWithAd(intent);
        }else if(id==R.id.nav_rate){
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            adManager.startWithInterstitial(intent);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause(){
        paused=true;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if(menuNeedsRefresh){
            if(isListModel){
                isListModel=false;
                menu.findItem(R.id.change).setVisible(false);
                menu.findItem(R.id.change2).setVisible(true);

                menuNeedsRefresh=false;
            }else{
                menu.findItem(R.id.change).setVisible(true);
                menu.findItem(R.id.change2).setVisible(false);
                isListModel=true;
                menuNeedsRefresh=false;
            }
        }
        else{
            if(toolbarVisible){
                menu.findItem(R.id.search).setVisible(true);
                if(viewMode == 0){
                    menu.findItem(R.id.change).setVisible(true);
                    menu.findItem(R.id.change2).setVisible(false);
                }else if(viewMode == 1){
                    menu.findItem(R.id.change).setVisible(false);
                    menu.findItem(R.id.change2).setVisible(true);
                }
                menu.findItem(R.id.sort).setVisible(true);
            }else{
                menu.findItem(R.id.search).setVisible(false);
                menu.findItem(R.id.change).setVisible(false);
                menu.findItem(R.id.change2).setVisible(false);
                menu.findItem(R.id.sort).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (1 == requestCode) {
            handlePermissionResult(this, permissions, grantResults);
        }
    }
    @Override
    protected void onResume(){
        // Rebuilding the menu here reapplies the toolbar visibility and the sort labels when the
        // screen returns.
        invalidateOptionsMenu();
        paused=false;
       super.onResume();
    }
}
