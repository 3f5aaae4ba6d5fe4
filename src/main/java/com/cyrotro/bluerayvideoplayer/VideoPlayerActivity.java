package com.cyrotro.bluerayvideoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.PresetReverb;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.bluerayvideoplayer.views.ArcProgressBar;
import com.cyrotro.bluerayvideoplayer.views.MySeekBar;
import com.cyrotro.bluerayvideoplayer.views.VideoView;

import java.lang.reflect.Field;
import java.util.List;

import unnamed.InterstitialAds;
import unnamed.PresetDatabase;
import unnamed.EqPreset;
import unnamed.VideoItem;
import unnamed.PresetAdapter;
import unnamed.ScreenUtils;

public class VideoPlayerActivity extends Activity implements ServiceConnection {
    /**
     * Static, so the binding outlives a single instance. bindPlayService binds only while this is
     * null, and unbindPlayService clears it.
     */
    private static InterstitialAds.AdHandle mediaBinding;
    private VideoView videoView;
    private int scaleMode;
    private int screenWidth;
    private int screenHeight;
    private LinearLayout contentLayout;
    private RelativeLayout controlImgs;
    private boolean controlsShown;
    private boolean gestureBusy;
    /**
     * -1 means no drag direction has been chosen yet. 0 is volume, 1 brightness and 2 seek;
     * resetGesture sets it back to -1 on finger up.
     */
    private int gestureMode = -1;
    /**
     * Saved in onSaveInstanceState. It is set back to true on track change and in onDestroy.
     */
    public static boolean defaultRotate = true;
    private Uri videoUri;
    private LayoutInflater layoutInflater;
    private LinearLayout videoControlLayout;
    private ImageView screenScaleButton;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView preButton;
    private ImageView rotateButton;
    private TextView durationView;
    private TextView playedTimeView;
    private View seekTimeLayout;
    private ImageView operationBg;
    private ImageView operationPercent;
    private ImageView operationFull;
    private TextView seekTimeView;
    private TextView addTimeView;
    LinearLayout overlayLayout;
    private int playlistIndex;
    private List<VideoItem> playlist;
    private boolean hasVideoPath;
    private boolean seekShowing;
    private TextView fileNameView;
    private boolean resumeAfterSeek;
    private int seekStart;
    /**
     * -1 means no baseline has been taken for the current drag.
     */
    private int originalVolume = -1;
    private AudioManager audioManager;
    private SeekBar seekBar;
    public SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int maxVolume;
    /**
     * -1 means no baseline has been taken for the current drag.
     */
    private float brightnessLevel = -1.0f;
    private PopupMenu popupMenu;
    private PopupWindow tipPopup;
    private View popupContent;
    private boolean muted;
    private ImageView volumeButton;
    private ImageView windowButton;
    View backButton;
    private Toast toast;
    private View operationVolumeBrightness;
    boolean presetChanging;
    private PresetDatabase presetDatabase;
    private List<EqPreset> presets;
    MySeekBar band1Seek,  band2Seek,  band3Seek,  band4Seek,  band5Seek,  volumeSeek;
    private TextView reverbView;
    private TextView presetView;
    private TextView saveUserView;
    private PopupWindow presetPopup;
    private ListView presetList;
    private boolean effectShown;
    private LinearLayout effectContainer;
    /**
     * True while the band levels are not a saved preset. It controls the save row in the preset
     * popup.
     */
    boolean presetDirty;
    private ArcProgressBar arcBassBar,  arc3dBar;
    private TextView bassValueView,  the3dValueView;
    private boolean locked;
    private ImageView lockButton;
    private boolean activityPaused;
    private GestureDetector gestureDetector;
    private ImageView moreButton;
    private MediaPlayService mediaPlayService;
    /**
     * Static. Play/pause toggles it, onPrepared clears it and onPause sets it.
     */
    public static boolean paused = false;
    public static boolean backgroundPlay=false;
    private LinearLayout videoViewBar;
    private LinearLayout effectLayout;
    private ImageView effectButton;
    private SeekBar panSeekBar;
    private LinearLayout navigationBar;
    private LinearLayout iconsLeft;
    private boolean hasNavigationBar;
    /**
     * Used as the right margin of the controls in unlocked landscape.
     */
    public static int navigationBarHeight = 0;
    private LinearLayout statusBar;
    public static String currentPresetName = "" ;
    private ImageView effectPanelButton;
    int statusBarHeight = 0;


    private void showMoreMenu(ImageView moreButton) {
        popupMenu = new PopupMenu(this, moreButton);
        popupMenu.getMenuInflater().inflate(R.menu.play_more, popupMenu.getMenu());
        // Only one of the two background items is visible, matching
        // InterstitialAds.isBackgroundPlay().
        popupMenu.getMenu().findItem(R.id.play_background).setVisible(!InterstitialAds.isBackgroundPlay());
        popupMenu.getMenu().findItem(R.id.play_background_cancle).setVisible(InterstitialAds.isBackgroundPlay());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.play_background:
                    InterstitialAds.setBackgroundPlay(true);
                    // After 1 s the player leaves through the same path as the back button.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                           VideoPlayerActivity.this.onBackPressed();
                        }
                    }, 1000);
                    break;
                case R.id.play_background_cancle:
                    InterstitialAds.setBackgroundPlay(false);
                    break;
                }
                return true;
            }

        });
        popupMenu.show();
    }
    private void adjustVolume(float percent) {
        if(!gestureBusy){
            gestureBusy = true;
            // -1 means no baseline has been taken yet for this drag. resetGesture sets it back to
            // -1 on finger up.
            if(originalVolume == -1){
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if(originalVolume<0){
                    originalVolume=0;
                }
                operationBg.setImageResource(R.drawable.video_volumn_bg);
                operationVolumeBrightness.setVisibility(View.VISIBLE);
            }

            // The step is relative to originalVolume, taken at the start of the drag, so moves do
            // not add up. With maxVolume 15, originalVolume 5 and percent 0.4: 0.4 * 15 = 6, so
            // index is 11. The cast truncates toward zero, so -0.05 * 15 = -0.75 adds nothing.
            int index = (int) (percent * maxVolume) + originalVolume;
            if(index>maxVolume){
                index=maxVolume;
            }
            else if(index<0){
                index=0;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
            // The bar width is proportional to the volume. A 200 px full bar at 11 of 15 gives 200
            // * 11 / 15 = 146 px.
            lp.width = operationFull.getLayoutParams().width*index/maxVolume;
            operationPercent.setLayoutParams(lp);
        }
        gestureBusy=false;
    }
    // Hides UI parts by mode: 1 the controls, 2 the effect panel, 3 the lock-mode controls, anything else all of them.
    private void hideControls(int mode){
        switch (mode){
        case 1:
            videoControlLayout.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            videoViewBar.setVisibility(View.INVISIBLE);
            setFullscreen(true);
            iconsLeft.setVisibility(View.GONE);
            controlsShown = false;
            break;
        case 2:
            if(effectContainer.getVisibility()==View.VISIBLE){
                effectContainer.setVisibility(View.GONE);
                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                effectShown = false;
            }
            break;
        case 3:
            // Mode 3 leaves controlsShown unchanged.
            lockButton.setVisibility(View.GONE);
            videoViewBar.setVisibility(View.INVISIBLE);
            volumeButton.setVisibility(View.GONE);
            setFullscreen(true);
            videoControlLayout.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            break;
        default:
            videoControlLayout.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            videoViewBar.setVisibility(View.INVISIBLE);
            setFullscreen(true);
            iconsLeft.setVisibility(View.GONE);
            controlsShown = false;
            if(effectContainer.getVisibility()==View.VISIBLE){
                effectContainer.setVisibility(View.GONE);
                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                effectShown = false;
            }
            lockButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.GONE);
            break;
        }
    }

    private void adjustBrightness(float percent) {
        if(!gestureBusy){
            gestureBusy = true;
            if(brightnessLevel<0){
                // A negative screenBrightness means the window follows the system setting. The
                // 0.01 floor gives the drag a positive start and keeps the screen from going fully
                // dark.
                brightnessLevel = getWindow().getAttributes().screenBrightness;
                if (brightnessLevel < 0.01f){
                    brightnessLevel = 0.01f;
                }
                operationBg.setImageResource(R.drawable.video_brightness_bg);
                operationVolumeBrightness.setVisibility(View.VISIBLE);
            }
            WindowManager.LayoutParams lpa = getWindow().getAttributes();
            // Brightness moves from the value taken at drag start. For example, 0.5 plus percent
            // 0.3 gives 0.8, kept within 0.01..1.0, and the bar is drawn at 80% of its full width.
            lpa.screenBrightness = brightnessLevel + percent;
            if (lpa.screenBrightness > 1.0f){
                lpa.screenBrightness = 1.0f;
            }else if (lpa.screenBrightness < 0.01f){
                lpa.screenBrightness = 0.01f;
            }
            getWindow().setAttributes(lpa);
            ViewGroup.LayoutParams lp = operationPercent.getLayoutParams();
            lp.width = (int) (operationFull.getLayoutParams().width*lpa.screenBrightness);
            operationPercent.setLayoutParams(lp);
        }
        gestureBusy=false;
    }
    // mode=0 is normal control status ; mode=2 is effect control.
    private void showControls(int mode){

        RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams)controlImgs.getLayoutParams();
        RelativeLayout.LayoutParams paramsBar = (RelativeLayout.LayoutParams)videoViewBar.getLayoutParams();
        LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams)videoControlLayout.getLayoutParams();
        // Unlocked landscape gives the bar, the control layout and the image row a right margin of
        // navigationBarHeight. Locked or portrait gives no margin.
        boolean isLandscape = isLandscape();
        switch (mode){
        case 1://show videoViewBar and the controls
            if(locked==false && isLandscape){
                paramsBar.setMargins(0, 0,navigationBarHeight , 0);
                paramsLayout.setMargins(0, 0, navigationBarHeight, 0);
                paramsImg.setMargins(0, 0, navigationBarHeight, 0);
            }
            else{
                paramsBar.setMargins(0, 0,0, 0);
                paramsLayout.setMargins(0, 0, 0, 0);
                paramsImg.setMargins(0, 0, 0, 0);
            }
            videoViewBar.setLayoutParams(paramsBar);
            videoControlLayout.setLayoutParams(paramsLayout);
            videoViewBar.setVisibility(View.VISIBLE);
            setFullscreen(false);
            videoControlLayout.setVisibility(View.VISIBLE) ;
            updateNavigationBar();
            contentLayout.setVisibility(View.VISIBLE);
            controlsShown = true;
            break;
        case 2://pop up effect layout
            showEffectPanel();
            break;
        case 3://show lock-btn ,volumn-btn ,videoViewBar and control layout without its content;
            if(locked==false && isLandscape){
                paramsBar.setMargins(0, 0,navigationBarHeight , 0);
                paramsLayout.setMargins(0, 0, navigationBarHeight, 0);
                paramsImg.setMargins(0, 0, navigationBarHeight, 0);
            }
            else{
                paramsBar.setMargins(0, 0,0, 0);
                paramsLayout.setMargins(0, 0, 0, 0);
                paramsImg.setMargins(0, 0, 0, 0);
            }
            videoViewBar.setLayoutParams(paramsBar);
            videoControlLayout.setLayoutParams(paramsLayout);
            lockButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(locked ? View.GONE : View.VISIBLE);
            videoControlLayout.setVisibility(View.VISIBLE);
            updateNavigationBar();
            contentLayout.setVisibility(View.GONE);
            videoViewBar.setVisibility(View.VISIBLE);
            setFullscreen(false);
            break;
        default:
            if(locked==false && isLandscape ){
                paramsBar.setMargins(0, 0,navigationBarHeight , 0);
                paramsLayout.setMargins(0, 0, navigationBarHeight, 0);
                paramsImg.setMargins(0, 0, navigationBarHeight, 0);
            }
            else{
                paramsBar.setMargins(0, 0, 0, 0);
                paramsLayout.setMargins(0, 0, 0, 0);
                paramsImg.setMargins(0, 0, 0, 0);
            }

            videoViewBar.setLayoutParams(paramsBar);
            videoControlLayout.setLayoutParams(paramsLayout);
            videoViewBar.setVisibility(View.VISIBLE);
            setFullscreen(false);
            videoControlLayout.setVisibility(View.VISIBLE) ;
            updateNavigationBar();
            lockButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.VISIBLE);
            iconsLeft.setVisibility(View.VISIBLE);
            controlsShown = true;
            break;
        }
    }
    private void applyScale(int mode) {
        // scaleMode is stored before the switch, so an unknown mode is still remembered even
        // though nothing is resized. The modes are 0 fit, 1 stretch, 2 original size and 3 crop.
        scaleMode = mode;
        int videoWidth = videoView.getVideoWidth();
        int videoHeight = videoView.getVideoHeight();
        boolean isLandscape = isLandscape();
        switch (mode) {
        //videoview和实际大小比较，选择铺满屏幕还是黑框
        case 0:
            if(isLandscape){
                // The navigation bar size is added so the video is sized to the whole physical
                // screen: its width in landscape, its height in portrait.
                int screenwidth=ScreenUtils.getScreenWidth(VideoPlayerActivity.this) + ScreenUtils.getNavigationBarWidth(VideoPlayerActivity.this);
                int screenheight=ScreenUtils.getScreenHeight(VideoPlayerActivity.this);
                // While the video size is still 0, the full area is used unchanged. The size
                // change listener calls applyScale again once the size is known.
                if (videoWidth > 0 && videoHeight > 0) {
                    // Aspect ratios are compared by cross-multiplying, so no floats are needed.
                    // Take a 1920x1080 video on a 2340x1080 landscape area: 1920 * 1080 =
                    // 2,073,600 is less than 2340 * 1080 = 2,527,200. The video is narrower, so
                    // width becomes 1080 * 1920 / 1080 = 1920, leaving bars left and right.
                    if (videoWidth * screenheight > screenwidth * videoHeight) {
                        screenheight = screenwidth * videoHeight / videoWidth;
                    } else if (videoWidth * screenheight < screenwidth * videoHeight) {
                        screenwidth = screenheight * videoWidth / videoHeight;
                    }
                }
                videoView.setVideoScale(screenwidth, screenheight);
            }
            else{
                int screenwidth=ScreenUtils.getScreenWidth(VideoPlayerActivity.this);
                int screenheight=(ScreenUtils.getScreenHeight(VideoPlayerActivity.this)+ScreenUtils.getNavigationBarHeight(VideoPlayerActivity.this));
                if (videoWidth > 0 && videoHeight > 0) {
                    if (videoWidth * screenheight > screenwidth * videoHeight) {
                        screenheight = screenwidth * videoHeight / videoWidth;
                    } else if (videoWidth * screenheight < screenwidth * videoHeight) {
                        screenwidth = screenheight * videoWidth / videoHeight;
                    }
                }
                videoView.setVideoScale(screenwidth, screenheight);
            }
            screenScaleButton.setImageResource(R.drawable.screen_fit);

            break;
        case 1:
            if(isLandscape){
                // Stretch uses the screenWidth and screenHeight cached by readScreenSize in
                // initViews.
                videoView.setVideoScale(screenWidth+ScreenUtils.getNavigationBarWidth(VideoPlayerActivity.this), screenHeight);
            }
            else{
                videoView.setVideoScale(screenWidth, screenHeight+ScreenUtils.getNavigationBarHeight(VideoPlayerActivity.this));
            }

            screenScaleButton.setImageResource(R.drawable.screen_stetch);
            break;//拉伸
        case 2:
            videoView.setVideoScale(videoWidth, videoHeight);
            screenScaleButton.setImageResource(R.drawable.screen_original);
            break;//原始大小，可能显示不全
        case 3:
            if(isLandscape){
                int screenwidth=ScreenUtils.getScreenWidth(VideoPlayerActivity.this) + ScreenUtils.getNavigationBarWidth(VideoPlayerActivity.this);
                int screenheight=ScreenUtils.getScreenHeight(VideoPlayerActivity.this);
                if (videoWidth > 0 && videoHeight > 0) {
                    // Crop mode uses the opposite comparisons, so the video covers the whole area
                    // and overflows it. The same 1920x1080 video on 2340x1080 gets height 2340 *
                    // 1080 / 1920 = 1316.
                    if (videoWidth * screenheight < screenwidth * videoHeight) {
                        screenheight = screenwidth * videoHeight / videoWidth;
                    } else if (videoWidth * screenheight > screenwidth * videoHeight) {
                        screenwidth = screenheight * videoWidth / videoHeight;
                    }
                }
                videoView.setVideoScale(screenwidth, screenheight);
            }
            else{
                int screenwidth=ScreenUtils.getScreenWidth(VideoPlayerActivity.this);
                int screenheight=(ScreenUtils.getScreenHeight(VideoPlayerActivity.this)+ScreenUtils.getNavigationBarHeight(VideoPlayerActivity.this));
                if (videoWidth > 0 && videoHeight > 0) {
                    if (videoWidth * screenheight < screenwidth * videoHeight) {
                        screenheight = screenwidth * videoHeight / videoWidth;
                    } else if (videoWidth * screenheight > screenwidth * videoHeight) {
                        screenwidth = screenheight * videoWidth / videoHeight;
                    }
                }
                videoView.setVideoScale(screenwidth, screenheight);
            }
            screenScaleButton.setImageResource(R.drawable.screen_crop);
              break;//铺满屏幕，可能画面显示不全
        default:
            break;
    }
    }
    private void initViews(){
        navigationBar=(LinearLayout)findViewById(R.id.navigation_bar);
        statusBar=(LinearLayout)findViewById(R.id.status_bar);
        controlImgs=(RelativeLayout)findViewById(R.id.control_imgs);
        effectContainer=(LinearLayout)findViewById(R.id.sound_effect_layout);
        videoViewBar=(LinearLayout)findViewById(R.id.videoview_bar);
        int statusBarHeight2=-1;
        try {
            // read the system status bar height through the internal dimen resource
            Class<?> aClass = Class.forName("com.android.internal.R$dimen");
            Field field=aClass.getField("status_bar_height");
            Object obj = aClass.newInstance();
            int resourceId=Integer.parseInt(field.get(obj).toString());
            statusBarHeight2=getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the reflection fails or yields nothing, 50 px is used.
        if(statusBarHeight2<=0){
            statusBarHeight2=50;
        }
        statusBarHeight=statusBarHeight2;
        // With a navigation bar, its placeholder gets twice the status bar height; for example, 63
        // px gives 126 px. This needs hasNavigationBar to be set already, which onCreate does
        // before calling initViews.
        if(hasNavigationBar){
            navigationBarHeight=statusBarHeight*2;
        }
        else{
            navigationBarHeight=ScreenUtils.getNavigationBarHeight(this);
        }
        LinearLayout.LayoutParams paramsNav = (LinearLayout.LayoutParams)navigationBar.getLayoutParams();
        paramsNav.height=navigationBarHeight;
        LinearLayout.LayoutParams paramsbar = (LinearLayout.LayoutParams)statusBar.getLayoutParams();
        paramsbar.height=statusBarHeight;
        updateNavigationBar();
        contentLayout=(LinearLayout)findViewById(R.id.content_layout);
        videoControlLayout=(LinearLayout)findViewById(R.id.video_control_layout);
        durationView=(TextView)findViewById(R.id.duration);
        playedTimeView=(TextView)findViewById(R.id.has_played);
        tipPopup=new PopupWindow(popupContent);
        fileNameView = (TextView)findViewById(R.id.mediacontroller_file_name);
        moreButton = (ImageView)findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu(moreButton);
            }
        });
        backButton = findViewById(R.id.back);
        operationVolumeBrightness = findViewById(R.id.operation_volume_brightness);
        seekTimeLayout = findViewById(R.id.seedtime_layout);
        operationBg = (ImageView)findViewById(R.id.operation_bg);
        operationPercent = (ImageView)findViewById(R.id.operation_percent);
        operationFull = (ImageView)findViewById(R.id.operation_full);
        seekTimeView = (TextView)findViewById(R.id.seedtime);
        addTimeView = (TextView)findViewById(R.id.addtime);
        String fileName = getIntent().getStringExtra("fileName");
        if(fileName==null||fileName.equals("")){
            fileNameView.setText(getString(R.string.app_name));
        }
        else{
            fileNameView.setText(fileName);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        screenScaleButton = (ImageView)findViewById(R.id.button1);
        lockButton = (ImageView) findViewById(R.id.lock_btn);
        effectPanelButton = (ImageView)findViewById(R.id.effect_button);
        playPauseButton = (ImageView)findViewById(R.id.button3);
        nextButton = (ImageView)findViewById(R.id.button2);
        preButton =(ImageView)findViewById(R.id.pre_btn);
        rotateButton = (ImageView)findViewById(R.id.rotate_btn);
        videoView = (VideoView)findViewById(R.id.vv);
        iconsLeft=(LinearLayout)findViewById(R.id.icons_left);
        volumeButton = (ImageView) findViewById(R.id.volum_btn);
        windowButton =(ImageView)findViewById(R.id.window_btn);
        windowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23, window mode needs the draw-over-other-apps permission. Request code
                // 1 is handled in onActivityResult, which starts window mode once the permission
                // is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(VideoPlayerActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + VideoPlayerActivity.this.getPackageName()));
                        startActivityForResult(intent, 1);
                    }
                    else
                    {
                        startWindowMode();
                    }
                }
                else{
                    startWindowMode();
                }
            }
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (muted) {
                    muted = false;
                    videoView.unmute();
                } else {
                    muted = true;
                    videoView.mute();
                }
                volumeButton.setImageResource(muted ? R.drawable.icon_voice_no : R.drawable.icon_voice);
            }
        });
        effectPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelHide();
                showEffectPanel();
                hideControls(1);
                hideControls(3);
                scheduleHide(8000);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                videoView.stopPlayback();
                String errorTitle = getResources().getString(R.string.errortitle);
                String errorMessage = getResources().getString(R.string.errorcontext);

                new AlertDialog.Builder(VideoPlayerActivity.this).
                        setTitle(errorTitle).
                        setMessage(errorMessage).
                        setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                videoView.stopPlayback();
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return false;
            }
        });
        String videoPath = getIntent().getStringExtra("videoPath");
        // A videoPath extra is loaded here and sets hasVideoPath, which keeps onCreate from
        // loading it a second time.
        if (null != videoPath) {
            videoView.setVideoURI(Uri.parse(videoPath));
            hasVideoPath = true;
            playPauseButton.setImageResource(R.drawable.control_pause_selector);
        } else {
            playPauseButton.setImageResource(R.drawable.control_play_selector);
        }
        videoView.setMySizeChangeLinstener(new VideoView.SizeChangeListener() {
            @Override
            public void onSizeChanged() {
                applyScale(scaleMode);
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking hides the side icons and the volume, back and more buttons, disables the
                // seek bar and hides the controls. After 1.5 s the lock button is hidden too.
                // Unlocking shows the full controls again.
                locked = !locked;
                cancelHide();
                iconsLeft.setVisibility(locked ? View.GONE : View.VISIBLE);
                volumeButton.setVisibility(locked ? View.GONE : View.VISIBLE);
                backButton.setVisibility(locked ? View.GONE : View.VISIBLE);
                moreButton.setVisibility(!locked ? View.VISIBLE : View.GONE);
                if (locked) {
                    lockButton.setImageResource(R.drawable.mediacontroller_unlock_on);
                    fileNameView.setPadding(ScreenUtils.dpToPx(VideoPlayerActivity.this, 5), 0, 0, 0);
                    seekBar.setEnabled(false);
                    hideControls(1);
                    RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams)controlImgs.getLayoutParams();
                    RelativeLayout.LayoutParams paramsBar = (RelativeLayout.LayoutParams)videoViewBar.getLayoutParams();
                    LinearLayout.LayoutParams paramsLayout = (LinearLayout.LayoutParams)videoControlLayout.getLayoutParams();
                    if(isLandscape()){
                        paramsBar.setMargins(0, 0,navigationBarHeight , 0);
                        paramsLayout.setMargins(0, 0, navigationBarHeight, 0);
                        paramsImg.setMargins(0, 0, navigationBarHeight, 0);
                    }
                    else{
                       paramsBar.setMargins(0, 0,0, 0);
                        paramsLayout.setMargins(0, 0, 0, 0);
                        paramsImg.setMargins(0, 0, 0, 0);
                    }
                    videoViewBar.setLayoutParams(paramsBar);
                    videoControlLayout.setLayoutParams(paramsLayout);
                    scheduleHide(1500);
                }
                else{
                    showControls(1);
                    fileNameView.setPadding(0, 0, 0, 0);
                    seekBar.setEnabled(true);
                    lockButton.setImageResource(R.drawable.mediacontroller_unlock);
                    resetHideTimer();
                }
            }
        });
        screenScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                // Cycles fit, stretch, original, crop and back to fit. The previous toast is
                // cancelled so fast taps do not queue toasts.
                switch (scaleMode) {
                case 0:
                    applyScale(1);
                    toast = Toast.makeText(VideoPlayerActivity.this, getString(R.string.stretch_to_screen), Toast.LENGTH_SHORT);
                    toast.show();
                    break;//黑边——>拉伸
                case 1:
                    applyScale(2);
                    toast = Toast.makeText(VideoPlayerActivity.this, getString(R.string.original_screen), Toast.LENGTH_SHORT);
                    toast.show();
                    break;//拉伸——>原始
                case 2:
                    applyScale(3);
                    toast = Toast.makeText(VideoPlayerActivity.this, getString(R.string.crop_screen), Toast.LENGTH_SHORT);
                    toast.show();
                    break;//原始——>显示不全
                case 3:
                    applyScale(0);
                    toast = Toast.makeText(VideoPlayerActivity.this, getString(R.string.fit_to_screen), Toast.LENGTH_SHORT);
                    toast.show();
                    break;//显示不全——>黑边
                }
                cancelHide();
                resetHideTimer();
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHide();
                // Flips defaultRotate and drops stretch back to fit. It then reloads the current
                // URI and seeks to the position taken before the reload.
                defaultRotate = !defaultRotate;
                updateNavigationBar();
                if(scaleMode == 1){
                    scaleMode=0;
                }
                int currentPosition=videoView.getCurrentPosition();
                videoView.setVideoURI(videoView.getVideoURI());
                videoView.seekTo(currentPosition);
                resetHideTimer();
            }
        });
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHide();
                if (playlist != null) {
                    playlistIndex = playlistIndex-1;
                    // Wraps around: with 4 items, going back from index 0 gives 3.
                    if (playlistIndex < 0)
                        playlistIndex =playlist.size()-1;
                    defaultRotate = true;

                    videoView.setVideoPath(playlist.get(playlistIndex).getPath());
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("historyPath", playlist.get(playlistIndex).getPath());
                    prefsEditor.commit();
                    fileNameView.setText(playlist.get(playlistIndex).getFileName());
                    if(scaleMode==1){
                        scaleMode=0;
                    }
                    if (overlayLayout != null) {
                        overlayLayout.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "No pre video to play", Toast.LENGTH_SHORT).show();
                }
                resetHideTimer();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHide();
                if (playlist != null) {
                    playlistIndex = (playlistIndex + 1);
                    // Wraps from the last item to index 0.
                    if (playlistIndex >= playlist.size())
                        playlistIndex =0;

                    defaultRotate = true;
                    videoView.setVideoPath(playlist.get(playlistIndex).getPath());
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("historyPath", playlist.get(playlistIndex).getPath());
                    prefsEditor.commit();
                    fileNameView.setText(playlist.get(playlistIndex).getFileName());

                    if(scaleMode==1){
                        scaleMode=0;
                    }
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "No next video to play", Toast.LENGTH_SHORT).show();
                }
                resetHideTimer();
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelHide();
                if (paused == true) {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.control_pause_selector);
                    resetHideTimer();
                } else {
                    videoView.pause();

                    playPauseButton.setImageResource(R.drawable.control_play_selector);
                }
                // paused flips after the action. The hide timer restarts only when resuming, so
                // the controls stay up while paused.
                paused = paused ? false : true;
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Auto-hide is cancelled while the thumb is dragged. On release it is queued again
                // for 3 s, and the seek is applied once.
                handler.removeMessages(1);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(1, 3000);
                videoView.seekTo(seekBar.getProgress());
            }
        });
        readScreenSize();
        gestureDetector = new GestureDetector(VideoPlayerActivity.this, new GestureListener());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (controlsShown) {
                    cancelHide();
                    if(locked==true&&lockButton.getVisibility()==View.VISIBLE){
                        hideControls(3);
                    }
                }
                int duration = videoView.getDuration();
                // The seek bar works in milliseconds. Its max is the duration, and its progress is
                // the current position.
                seekBar.setMax(duration);
                String hms = "";
                // Example: 3,725,000 ms is 3725 s, 62 min and 1 h. After the remainders it is 5 s
                // and 2 min, shown as 01:02:05. Under an hour, only mm:ss is shown.
                int durationSeconds = duration / 1000;
                int durationMinutes = durationSeconds / 60;
                int durationHours = durationMinutes / 60;
                durationSeconds %= 60;
                durationMinutes %= 60;
                if (durationHours > 0)
                    hms = String.format("%02d:%02d:%02d", durationHours, durationMinutes, durationSeconds);
                else
                    hms = String.format("%02d:%02d", durationMinutes, durationSeconds);
                durationView.setText(hms);
                videoView.start();
                paused = false;
                playPauseButton.setImageResource(R.drawable.control_pause_selector);


                resetHideTimer();
                // Starts the 100 ms progress loop.
                handler.sendEmptyMessage(0);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try{
                    if(effectContainer.getVisibility()==View.VISIBLE){
                        effectContainer.setVisibility(View.GONE);
                        if (presetPopup != null && presetPopup.isShowing()) {
                            presetPopup.dismiss();
                        }
                    }
                    // When isWebVideo is set, the end of playback always returns to the main
                    // screen and clears the flag.
                    if(MainActivity.isWebVideo){
                        finish();
                        backToMain();
                        MainActivity.isWebVideo=false;
                    }
                    else{
                        if (playlist != null) {
                            playlistIndex = (playlistIndex + 1);
                            // playlistIndex is already past the end, so index - 1 is the last
                            // item. Its path, name and position are saved, the index is reset to 0
                            // and the player returns to the main screen.
                            if (playlistIndex >= playlist.size()) {
                                prefsEditor = prefs.edit();
                                prefsEditor.putString("historyPath", playlist.get(playlistIndex - 1).getPath());
                                prefsEditor.putString("fileName", playlist.get(playlistIndex - 1).getFileName());
                                prefsEditor.putLong("historySeek", videoView.getCurrentPosition());
                                prefsEditor.commit();
                                playlistIndex = 0;
                                finish();
                                backToMain();
                            } else {
                                defaultRotate = true;
                                videoView.setVideoPath(playlist.get(playlistIndex).getPath());
                                fileNameView.setText(playlist.get(playlistIndex).getFileName());

                                if(overlayLayout!=null&&overlayLayout.getVisibility()==View.VISIBLE){
                                    overlayLayout.setVisibility(View.GONE);

                                }
                                if(scaleMode==1){
                                    scaleMode=0;
                                }
                                if(effectContainer.getVisibility()==View.VISIBLE){
                                    effectContainer.setVisibility(View.GONE);
                                    if (presetPopup != null && presetPopup.isShowing()) {
                                        presetPopup.dismiss();
                                    }
                                }
                            }
                        } else {
                            // Without a playlist, only the position is saved before returning.
                            prefsEditor = prefs.edit();
                            prefsEditor.putLong("historySeek", videoView.getCurrentPosition());
                            prefsEditor.commit();
                            finish();
                            backToMain();
                        }
                    }
                }catch (Exception e){

                }
            }
       });
    }
    /**
     * Builds the sound effect panel anew from the layout for the current orientation and replaces
     * the container's children. Afterwards all panel view fields point at the new views. It shows
     * the panel, hides the controls and schedules an 8 s hide.
     */
    private void showEffectPanel(){
        int id = R.drawable.eq_button_adjust;
        if (layoutInflater == null){
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        boolean isLandscape = isLandscape();
        cancelHide();
        if(isLandscape){
            effectLayout = (LinearLayout)layoutInflater.inflate(R.layout.video_effect_layout2,null);
        }
        else{
            effectLayout = (LinearLayout) layoutInflater.inflate(R.layout.video_effect_layout, null);
        }
        effectContainer.removeAllViews();
        effectContainer.addView(effectLayout);

        //get references to views
        reverbView = ((TextView) effectLayout.findViewById(R.id.presetreverb));
        presetView = ((TextView) effectLayout.findViewById(R.id.preset));
        arcBassBar = ((ArcProgressBar) effectLayout.findViewById(R.id.arc_bass_view));
        arc3dBar = ((ArcProgressBar) effectLayout.findViewById(R.id.arc_3d_view));
        bassValueView = ((TextView) effectLayout.findViewById(R.id.bass_value_tv));
        the3dValueView = ((TextView) effectLayout.findViewById(R.id.the_3d_value_tv));
        // The knob image follows each arc bar's enabled state.
        if (arcBassBar.isEnabled()){
            id = R.drawable.eq_button_adjust;
        }else{
            id = R.drawable.eq_button_adjust_close;
        }
        arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

        if (arc3dBar.isEnabled()){
            id = R.drawable.eq_button_adjust;
        }else{
            id = R.drawable.eq_button_adjust_close;
        }
        arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
        band1Seek = ((MySeekBar) effectLayout.findViewById(R.id.bar1));
        band2Seek = ((MySeekBar) effectLayout.findViewById(R.id.bar2));
        band3Seek = ((MySeekBar) effectLayout.findViewById(R.id.bar3));
        band4Seek = ((MySeekBar) effectLayout.findViewById(R.id.bar4));
        band5Seek = ((MySeekBar) effectLayout.findViewById(R.id.bar5));
        effectButton = ((ImageView) effectLayout.findViewById(R.id.effect_button));
        volumeSeek = ((MySeekBar) effectLayout.findViewById(R.id.barVulume));
        panSeekBar = ((SeekBar) effectLayout.findViewById(R.id.panseekBar));

        //effect enable/disable buttons
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = R.drawable.eq_button_adjust;
                cancelHide();
                boolean onoff = videoView.get_effect_on();
                if (videoView != null) {
                    videoView.setSoundEffectEnabled(!onoff);
                    videoView.setEffect_on(!onoff);
                }
                // onoff is the state before the toggle. When effects were on, they are turned off
                // and every effect control is disabled; otherwise the controls are enabled. The
                // arc images are picked after setEnable, so they match the new state.
                if (onoff) {
                    effectButton.setImageResource(R.drawable.eq_off);
                    reverbView.setEnabled(false);
                    presetView.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    arcBassBar.setEnable(false);
                    arc3dBar.setEnable(false);
                    if (arcBassBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

                    if (arc3dBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
                    volumeSeek.setEnabled(false);
                    band1Seek.setEnabled(false);
                    band2Seek.setEnabled(false);
                    band3Seek.setEnabled(false);
                    band4Seek.setEnabled(false);
                    band5Seek.setEnabled(false);
                } else {
                    effectButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    arcBassBar.setEnable(true);
                    arc3dBar.setEnable(true);
                    if (arcBassBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

                    if (arc3dBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
                    volumeSeek.setEnabled(true);
                    band1Seek.setEnabled(true);
                    band2Seek.setEnabled(true);
                    band3Seek.setEnabled(true);
                    band4Seek.setEnabled(true);
                    band5Seek.setEnabled(true);
                    reverbView.setEnabled(true);
                    presetView.setEnabled(true);
                }
                scheduleHide(8000);
            }

        });

        //sliders
        panSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                scheduleHide(8000);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Pan and volume both run 0..100. setVolume takes pan first, then volume.
                if (videoView != null) videoView.setVolume(progress, videoView.getVolume());
                cancelHide();
                scheduleHide(8000);
            }
        });

        presetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelHide();
                buildPresetPopup();
                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                } else {
                    presetPopup.showAsDropDown(view, 0, 0);
                }
                scheduleHide(8000);
            }
        });

        reverbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelHide();
                final String[] presetsString = getResources().getStringArray(R.array.preset_valune);
                AlertDialog.Builder adb = new AlertDialog.Builder(VideoPlayerActivity.this);
                adb.setTitle(R.string.reverb);
                adb.setItems(presetsString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        setFullscreen(true);
                        // List positions 0..6 map in order to these PresetReverb presets. The
                        // switch below uses the same order to label the current reverb, so the
                        // string array must keep this order.
                        switch (pos) {
                        case 0:
                            videoView.setReverb(PresetReverb.PRESET_NONE);
                            break;
                        case 1:
                            videoView.setReverb(PresetReverb.PRESET_SMALLROOM);
                            break;
                        case 2:
                            videoView.setReverb(PresetReverb.PRESET_MEDIUMROOM);
                            break;
                        case 3:
                            videoView.setReverb(PresetReverb.PRESET_LARGEROOM);
                            break;
                        case 4:
                            videoView.setReverb(PresetReverb.PRESET_MEDIUMHALL);
                            break;
                        case 5:
                            videoView.setReverb(PresetReverb.PRESET_LARGEHALL);
                            break;
                        case 6:
                            videoView.setReverb(PresetReverb.PRESET_PLATE);
                            break;
                        }
                        reverbView.setText(presetsString[pos]);
                        scheduleHide(8000);
                    }
                });
                final AlertDialog alert = adb.create();
                alert.show();
                cancelHide();
                scheduleHide(8000);
            }
        });

        // Bands 0..4 are wired to the five seek bars in order.
        SeekBar[] s = new SeekBar[] { band1Seek, band2Seek, band3Seek, band4Seek, band5Seek };


        /* set seek listeners */
        for (int i = 0; i < 5; i++) {
            final int band = i;
            s[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // Progress 0, the minimum level, is not sent to the player from here. That is
                    // why applying a list preset also sets band levels directly.
                    if (videoView != null && progress != 0) videoView.setBandLevel(band, videoView.get_minEQLevel() + progress);
                    // presetChanging is true while a preset from the list is applied. Only moves
                    // made outside that relabel the preset as user and mark it unsaved.
                    if (!presetChanging) {
                        presetView.setText(R.string.user);
                        currentPresetName =getResources().getString(R.string.user);
                        presetDirty = true;
                    }
                    cancelHide();
                    scheduleHide(8000);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) {
                    scheduleHide(8000);
                }
            });


        }

        arcBassBar.setOnPercentChangeListener(new ArcProgressBar.PercentChangeListener() {

            @Override
            public void onPercentChanged(int percent) {
                if (videoView != null) {
                    // The percent (0..100) is sent multiplied by 10, so 35% becomes 350.
                    videoView.setBassLevel(percent * 10);
                    bassValueView.setText(String.valueOf(percent) + "%");
                }
            cancelHide();
            scheduleHide(8000);
            }
        });
        arc3dBar.setOnPercentChangeListener(new ArcProgressBar.PercentChangeListener() {

            @Override
            public void onPercentChanged(int percent) {
                if (videoView != null) {
                videoView.setVirtualizerLevel(percent*10);
                the3dValueView.setText(String.valueOf(percent) + "%");
                }
                cancelHide();
                scheduleHide(8000);
            }
        });
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                scheduleHide(8000);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (videoView != null && progress != 0) videoView.setVolume(videoView.getPan(), progress);
                cancelHide();
                scheduleHide(8000);
            }
        });

        RelativeLayout.LayoutParams eparams = (RelativeLayout.LayoutParams)effectContainer.getLayoutParams();
        if(isLandscape){
            // Margins scale with the decor view. A 1920x1080 landscape window gives 240 px left
            // and right and 108 px top and bottom. Before the first layout the decor size is 0, so
            // no margin is set.
            int widthl = getWindow().getDecorView().getWidth()/8;
            int heightl = getWindow().getDecorView().getHeight()/10;
            eparams.setMargins(widthl,heightl,widthl,heightl);
        }
        else{
            int width = getWindow().getDecorView().getWidth()/10;
            int height = getWindow().getDecorView().getHeight()/6;
            eparams.setMargins(width,height,width,height);
        }
        effectContainer.setLayoutParams(eparams);
        // Consuming every touch keeps taps on the panel from reaching the activity's gesture
        // handling.
        effectContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        //initial view states
        arcBassBar.setValue(videoView.getBassLevel());
        arc3dBar.setValue(videoView.getVirtualizerLevel());
        // Stored levels are ten times the percent, so 350 shows as 35%.
        bassValueView.setText(String.valueOf(videoView.getBassLevel() / 10 ) + "%");
        the3dValueView.setText(String.valueOf(videoView.getVirtualizerLevel() / 10 ) + "%");
        // Band seek bars run from 0 to range and store level - minEQLevel. With levels -1500..1500
        // the range is 3000, and a level of 300 is progress 1800. Readers add minEQLevel back.
        int range = videoView.get_maxEQLevel() - videoView.get_minEQLevel();
        band1Seek.setMax(range);
        band2Seek.setMax(range);
        band3Seek.setMax(range);
        band4Seek.setMax(range);
        band5Seek.setMax(range);
        band1Seek.setProgress(videoView.getBandLevel(0)-videoView.get_minEQLevel());
        band2Seek.setProgress(videoView.getBandLevel(1)-videoView.get_minEQLevel());
        band3Seek.setProgress(videoView.getBandLevel(2)-videoView.get_minEQLevel());
        band4Seek.setProgress(videoView.getBandLevel(3)-videoView.get_minEQLevel());
        band5Seek.setProgress(videoView.getBandLevel(4)-videoView.get_minEQLevel());
        volumeSeek.setMax(100);
        panSeekBar.setMax(100);
        volumeSeek.setProgress(videoView.getVolume());
        panSeekBar.setProgress(videoView.getPan());

        final String[] presetsString = getResources().getStringArray(R.array.preset_valune);
        // This is the reverse of the dialog mapping. An unknown level leaves the label unchanged.
        switch (videoView.getReverbLevel()) {
        case PresetReverb.PRESET_NONE:
            reverbView.setText(presetsString[0]);
            break;
        case PresetReverb.PRESET_SMALLROOM:
            reverbView.setText(presetsString[1]);
            break;
        case PresetReverb.PRESET_MEDIUMROOM:
            reverbView.setText(presetsString[2]);
            break;
        case PresetReverb.PRESET_LARGEROOM:
            reverbView.setText(presetsString[3]);
            break;
        case PresetReverb.PRESET_MEDIUMHALL:
            reverbView.setText(presetsString[4]);
            break;
        case PresetReverb.PRESET_LARGEHALL:
            reverbView.setText(presetsString[5]);
            break;
        case PresetReverb.PRESET_PLATE:
            reverbView.setText(presetsString[6]);
            break;
        }

        for (int x = 0; x < presets.size(); x++) {
            if (videoView.getBandLevel(0) == presets.get(x).getBand1() &&
                    videoView.getBandLevel(1) == presets.get(x).getBand2() &&
                    videoView.getBandLevel(2) == presets.get(x).getBand3() &&
                    videoView.getBandLevel(3) == presets.get(x).getBand4() &&
                    videoView.getBandLevel(4) == presets.get(x).getBand5()) {
                presetView.setText(presets.get(x).getName());
                currentPresetName =presets.get(x).getName();
                presetDirty = false;
                if(!videoView.get_effect_on()){
                    effectButton.setImageResource(R.drawable.eq_off);
                    reverbView.setEnabled(false);
                    presetView.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    arcBassBar.setEnable(false);
                    arc3dBar.setEnable(false);
                    if (arcBassBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

                    if (arc3dBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
                    volumeSeek.setEnabled(false);
                    band1Seek.setEnabled(false);
                    band2Seek.setEnabled(false);
                    band3Seek.setEnabled(false);
                    band4Seek.setEnabled(false);
                    band5Seek.setEnabled(false);
                }
                else {
                    effectButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    arcBassBar.setEnable(true);
                    arc3dBar.setEnable(true);
                    if (arcBassBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

                    if (arc3dBar.isEnabled()){
                        id = R.drawable.eq_button_adjust;
                    }else{
                        id = R.drawable.eq_button_adjust_close;
                    }
                    arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
                    volumeSeek.setEnabled(true);
                    band1Seek.setEnabled(true);
                    band2Seek.setEnabled(true);
                    band3Seek.setEnabled(true);
                    band4Seek.setEnabled(true);
                    band5Seek.setEnabled(true);
                    reverbView.setEnabled(true);
                    presetView.setEnabled(true);
                }
                effectContainer.setVisibility((View.VISIBLE));
                if (videoControlLayout.getVisibility() == View.VISIBLE) {
                    videoControlLayout.setVisibility(View.GONE);
                    navigationBar.setVisibility(View.GONE);
                    videoViewBar.setVisibility(View.INVISIBLE);
                    setFullscreen(true);
                    controlsShown = false;
                }
                scheduleHide(8000);
                break;
            }
            presetView.setText(R.string.user);
            currentPresetName = getString(R.string.user);
            presetDirty = true;
        }
        if(!videoView.get_effect_on()){
            effectButton.setImageResource(R.drawable.eq_off);
            reverbView.setEnabled(false);
            presetView.setEnabled(false);
            panSeekBar.setEnabled(false);
            arcBassBar.setEnable(false);
            arc3dBar.setEnable(false);
            if (arcBassBar.isEnabled()){
                id = R.drawable.eq_button_adjust;
            }else{
                id = R.drawable.eq_button_adjust_close;
            }
            arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

            if (arc3dBar.isEnabled()){
                id = R.drawable.eq_button_adjust;
            }else{
                id = R.drawable.eq_button_adjust_close;
            }
            arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
            volumeSeek.setEnabled(false);
            band1Seek.setEnabled(false);
            band2Seek.setEnabled(false);
            band3Seek.setEnabled(false);
            band4Seek.setEnabled(false);
            band5Seek.setEnabled(false);
        }
        else {
            effectButton.setImageResource(R.drawable.eq_on);
            panSeekBar.setEnabled(true);
            arcBassBar.setEnable(true);
            arc3dBar.setEnable(true);
            if (arcBassBar.isEnabled()){
                id = R.drawable.eq_button_adjust;
            }else{
                id = R.drawable.eq_button_adjust_close;
            }
            arcBassBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);

            if (arc3dBar.isEnabled()){
                id = R.drawable.eq_button_adjust;
            }else{
                id = R.drawable.eq_button_adjust_close;
            }
            arc3dBar.setImageResource(R.drawable.eq_bg_circle_on_close, id);
            volumeSeek.setEnabled(true);
            band1Seek.setEnabled(true);
            band2Seek.setEnabled(true);
            band3Seek.setEnabled(true);
            band4Seek.setEnabled(true);
            band5Seek.setEnabled(true);
            reverbView.setEnabled(true);
            presetView.setEnabled(true);
        }
        effectContainer.setVisibility((View.VISIBLE));
        if (videoControlLayout.getVisibility() == View.VISIBLE) {
            videoControlLayout.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            videoViewBar.setVisibility(View.INVISIBLE);
            setFullscreen(true);
            controlsShown = false;
        }
        scheduleHide(8000);
    }

    /**
     * Saves the position, leaves through onBackPressed and hands the current playlist item to
     * window playback. It does nothing when the playlist is empty.
     */
    private void startWindowMode() {
        if (playlist.size()==0) {
            return;
        }
        prefsEditor = prefs.edit();
        prefsEditor.putLong("historySeek", videoView.getCurrentPosition());
        prefsEditor.commit();

        InterstitialAds.setWindowMode(true);
        onBackPressed();
        final VideoItem videoItem = playlist.get(playlistIndex);
        InterstitialAds.playInWindow(videoItem.getPath(), videoItem.getFileName());

    }


    /**
     * Ends a drag. It clears both baselines so the next drag reads fresh values, resumes playback
     * paused for a seek, and either hides controls that a seek drag showed or restarts the hide
     * timer.
     */
    private void resetGesture(){
        originalVolume = -1;
        brightnessLevel = -1f;

        if(resumeAfterSeek){
            videoView.start();
            resumeAfterSeek = false;
        }
        gestureMode = -1;
        operationVolumeBrightness.setVisibility(View.GONE);
        seekTimeLayout.setVisibility(View.GONE);
        if(seekShowing){
            videoControlLayout.setVisibility(View.GONE);
            navigationBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            seekShowing=false;
        }
        else{
            resetHideTimer();
        }
    }

    /**
     * The in-layout navigation bar placeholder shows only in portrait on devices that have a
     * navigation bar.
     */
    private  void updateNavigationBar(){
        if(hasNavigationBar && !isLandscape()){
            navigationBar.setVisibility(View.VISIBLE);
        }
        else{
            navigationBar.setVisibility(View.GONE);
        }
    }
        private void backToMain() {
        Intent intent = new Intent(VideoPlayerActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    private void readScreenSize() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenHeight = metric.heightPixels;     // 屏幕高度（像素）
        screenWidth = metric.widthPixels;
    }

    public void seekByGesture(float percent){
        if (!gestureBusy) {
            gestureBusy =true;
            // Each full screen width of drag moves 100 seconds. Percent 0.25 becomes 25 * 1000 =
            // 25,000 ms. The int cast drops fractions of a second first, so 0.257 also gives
            // 25,000 ms, and a drag under 1% of the width moves nothing.
            int offset = ((int) (percent * 100)) * 1000;
            int seek = seekStart+offset;
            // Clamping also rewrites offset, so the label shows the jump actually made. From
            // seekStart 10,000 with percent -0.3, seek -20,000 becomes 0 and offset becomes
            // 10,000. The sign in the label still comes from percent.
            if(seek<0){
                offset=seekStart;
                seek=0;
            }
            if(seek>videoView.getDuration()){
                seek = videoView.getDuration();
                offset=seek-seekStart;
            }
            videoView.seekTo(seek);
            seekTimeLayout.setVisibility(View.VISIBLE);
            int sec = seek/1000;
            int min = sec/60;
            int hour=min/60;
            int sec1=sec%60;
            int min1=min % 60;
            String hms = "";
            if (hour > 0){
                hms = String.format("%02d:%02d:%02d", hour, min1, sec1);
            }
            else{
                hms = String.format("%02d:%02d", min1, sec1);
            }
            seekTimeView.setText(hms);
            // The offset label is only mm:ss. The % 60 drops hours, so a jump of 3,725 s reads
            // 02:05.
            sec = Math.abs(offset)/1000;
            sec1=sec%60;
            min1=(sec/60) % 60;
            hms = String.format("%02d:%02d",min1, sec1);
            if(percent>=0){
                addTimeView.setText("[+"+hms+"]");
            }
            else{
                addTimeView.setText("[-"+hms+"]");
            }
            // If the controls were hidden, the bar is shown only for this drag, and seekShowing
            // tells resetGesture to hide it again on release. If they were already shown, the
            // pending hide is cancelled so they stay up during the drag.
            if(videoControlLayout.getVisibility()==View.GONE){
                videoControlLayout.setVisibility(View.VISIBLE);
                updateNavigationBar();
                contentLayout.setVisibility(View.GONE);
                seekShowing=true;
            }
            else{
                cancelHide();
            }
        }
       gestureBusy=false;
    }
    /**
     * While on or locked, the system status and navigation bars are hidden: sticky immersive from
     * API 19, low profile before it. Otherwise only the layout flags stay, so content is still
     * laid out under the bars, which are made translucent. statusBar is the in-layout placeholder
     * and is hidden in fullscreen.
     */
    public void setFullscreen(boolean on) {
        statusBar.setVisibility(on?View.GONE:View.VISIBLE);
        int flags;
        if (on|locked) {
        flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    /**
     * An undefined orientation is treated as portrait.
     */
    public boolean isLandscape() {
        boolean landscape = false;
        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
        landscape = true;
        break;
        case Configuration.ORIENTATION_PORTRAIT:
        landscape = false;
        break;
        case Configuration.ORIENTATION_UNDEFINED:
        default:
         break;
         }
         return landscape;
    }
    public void unbindPlayService() {
        if (mediaBinding != null) {
            InterstitialAds.unbindFromService(mediaBinding);
        mediaBinding = null;
        }
    }
    public void bindPlayService() {
        if (mediaBinding == null) {
            mediaBinding = InterstitialAds.bindToService(this, this);
        }
    }
    /**
     * This does not remove earlier pending hides. Callers call cancelHide first so only one hide
     * stays queued.
     */
    public void resetHideTimer() {
        handler.sendEmptyMessageDelayed(1, 3000L);
    }
    public void cancelHide() {
       handler.removeMessages(1);
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 0:
            int time = videoView.getCurrentPosition();
            seekBar.setProgress(time);
            seekBar.setSecondaryProgress(0);
            //修改seekBar显示进度
            String hms = "";
            int timeSeconds = time / 1000;
            int timeMinutes = timeSeconds / 60;
            int timeHours = timeMinutes / 60;

            timeSeconds %= 60;
            timeMinutes %= 60;

            if (timeHours > 0){
                hms = String.format("%02d:%02d:%02d", timeHours, timeMinutes, timeSeconds);

            }
            else{
                hms = String.format("%02d:%02d", timeMinutes, timeSeconds);

            }
            playedTimeView.setText(hms);
            // Message 0 reposts itself every 100 ms. The progress loop therefore runs from the
            // first onPrepared until onDestroy removes it.
            this.sendEmptyMessageDelayed(0, 100);
            break;
            case 1:
            // Message 1 is the auto-hide queued by scheduleHide and resetHideTimer. It hides the
            // controls, the effect panel and the lock controls.
            hideControls(0);
            break;
            }
            super.handleMessage(msg);
        }
    };

    public  void buildPresetPopup() {
        // The popup and the preset list are rebuilt on every call, so the list reflects the
        // database.
        presetPopup=null;
        presets = presetDatabase.getPresets();
        View popUp = getLayoutInflater().inflate(R.layout.preset_list_layout,null);
        presetList = (ListView)popUp.findViewById(R.id.preset_list);
        saveUserView = (TextView)popUp.findViewById(R.id.save_user);

        // The save row appears only while presetDirty is set.
        if (presetDirty) {
            saveUserView.setVisibility(View.VISIBLE);
        } else saveUserView.setVisibility(View.GONE);

        saveUserView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (presetPopup != null && presetPopup.isShowing())         {
                    presetPopup.dismiss();
                }

                final EditText text=new EditText(VideoPlayerActivity.this);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    setFullscreen(true);
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                        // An empty name is rejected with a hint toast.
                        if (!text.getText().toString().equals("")) {
                            EqPreset preset = new EqPreset();
                            preset.setName(text.getText().toString());
                            // Levels are rebuilt as progress + minEQLevel, the inverse of the bar
                            // mapping.
                            preset.setBand1(band1Seek.getProgress() + videoView.get_minEQLevel());
                            preset.setBand2(band2Seek.getProgress() + videoView.get_minEQLevel());
                            preset.setBand3(band3Seek.getProgress() + videoView.get_minEQLevel());
                            preset.setBand4(band4Seek.getProgress() + videoView.get_minEQLevel());
                            preset.setBand5(band5Seek.getProgress() + videoView.get_minEQLevel());
                            try {
                                presetDatabase.insertPreset(preset);
                                presetView.setText(text.getText().toString());
                                currentPresetName = text.getText().toString();
                                    presetDirty = false;
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                    break;
                                }
                                                } catch (Exception ex) {
                                // A message starting with UNIQUE means the name already exists.
                                // The user is then asked whether to replace that preset through
                                // updatePreset.
                                if (ex.getMessage().startsWith("UNIQUE")) {    
                                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                            case AlertDialog.BUTTON_POSITIVE:
                                                EqPreset preset = new EqPreset();
                                                preset.setName(text.getText().toString());
                                                preset.setBand1(band1Seek.getProgress() + videoView.get_minEQLevel());
                                                preset.setBand2(band2Seek.getProgress() + videoView.get_minEQLevel());
                                                preset.setBand3(band3Seek.getProgress() + videoView.get_minEQLevel());
                                                preset.setBand4(band4Seek.getProgress() + videoView.get_minEQLevel());
                                                preset.setBand5(band5Seek.getProgress() + videoView.get_minEQLevel());
                                                presetDatabase.updatePreset(preset, text.getText().toString());
                                                presetView.setText(text.getText().toString());
                                                currentPresetName = text.getText().toString();
                                                                    presetDirty = false;
                                                break;
                                            case AlertDialog.BUTTON_NEGATIVE:
                                                break;
                                            }
                                        }
                                    };


                                    AlertDialog.Builder adb = new AlertDialog.Builder(VideoPlayerActivity.this);
                                    adb.setTitle(getString(R.string.replace));
                                    adb.setPositiveButton(R.string.replace, l);
                                    adb.setNegativeButton(R.string.cancel, l);
                                    adb.setMessage(R.string.isHavePreset);
                                    adb.create().show();
                                    break;
                                                }    }
                                                }
                            Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                        break;
                        case AlertDialog.BUTTON_NEGATIVE:
                        break;
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                    }
                }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(getString(R.string.save_user));
                builder.setPositiveButton(R.string.save, l);
                builder.setNegativeButton(R.string.cancel, l);

                builder.setView(text);
                builder.create().show();
                text.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        final PresetAdapter presAdapter = new PresetAdapter(this, presets);
        presetList.setAdapter(presAdapter);
        presetList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                setFullscreen(true);
                presetPopup.dismiss();
                // This keeps the band listeners from relabelling the preset as user while its
                // levels are applied.
                presetChanging = true;

                presetView.setText(presets.get(position).getName());
                currentPresetName = presets.get(position).getName();
                presetDirty = false;
                SeekBar[] s = new SeekBar[] { band1Seek, band2Seek, band3Seek, band4Seek, band5Seek };
                s[0].setProgress(presets.get(position).getBand1() - videoView.get_minEQLevel());
                // The level is applied directly as well as through the bar, because the bar
                // listener skips progress 0.
                videoView.setBandLevel(0, presets.get(position).getBand1());
                s[1].setProgress(presets.get(position).getBand2() - videoView.get_minEQLevel());
                videoView.setBandLevel(1, presets.get(position).getBand2());
                s[2].setProgress(presets.get(position).getBand3() - videoView.get_minEQLevel());
                videoView.setBandLevel(2, presets.get(position).getBand3());
                s[3].setProgress(presets.get(position).getBand4() - videoView.get_minEQLevel());
                videoView.setBandLevel(3, presets.get(position).getBand4());
                s[4].setProgress(presets.get(position).getBand5() - videoView.get_minEQLevel());
                videoView.setBandLevel(4, presets.get(position).getBand5());

                presAdapter.notifyDataSetChanged();
                presetList.invalidate();
                presetChanging = false;
                if (saveUserView.getVisibility() == View.VISIBLE) saveUserView.setVisibility(View.GONE);
            }
        });
        presetList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                final EditText userPreset = new EditText(VideoPlayerActivity.this);
                userPreset.setHint(R.string.enter_preset_name_hint);
                userPreset.setText(presets.get(position).getName());
                userPreset.selectAll();
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setFullscreen(true);
                    switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                    if (!userPreset.getText().toString().equals("")) {
                        try {
                            presetDatabase.updatePreset(presets.get(position), userPreset.getText().toString());
                            // If the edited preset is the one shown, the label follows the new
                            // name.
                            if (presetView.getText().equals(presets.get(position).getName())) {
                                presetView.setText(userPreset.getText().toString());
                                currentPresetName = userPreset.getText().toString();
                                presetDirty = false;
                            }
                            break;
                        } catch (Exception e) {
                            if (e.getMessage().startsWith("UNIQUE")) {
                                Toast.makeText(VideoPlayerActivity.this, getString(R.string.isHavePreset), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                    Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                    break;
                    case AlertDialog.BUTTON_NEUTRAL:
                    presetDatabase.deletePreset(presets.get(position));
                    // Deleting the shown preset falls back to user and marks the settings unsaved.
                    if (presetView.getText().equals(presets.get(position).getName())) {
                        presetView.setText(R.string.user);
                        currentPresetName = getResources().getString(R.string.user);
                        presetDirty = true;
                    }
                    break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    break;
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(userPreset.getWindowToken(), 0);
                    }
                }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(getString(R.string.edit));
                builder.setPositiveButton(R.string.save, l);
                builder.setNeutralButton(R.string.delete, l);
                builder.setNegativeButton(R.string.cancel, l);
                builder.setView(userPreset);
                builder.create().show();
                userPreset.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userPreset, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return false;
            }
        });
        // The popup is 120 dp wide. A background drawable together with outside-touchable lets a
        // touch outside the popup dismiss it.
        presetPopup=new PopupWindow(popUp, ScreenUtils.dpToPx(this, 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        presetPopup.setOutsideTouchable(true);
        presetPopup.setBackgroundDrawable(new BitmapDrawable());
        presetPopup.setFocusable(true);
    }

    class GestureListener extends  GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
           if(effectContainer.getVisibility()==View.VISIBLE){
                effectContainer.setVisibility(View.GONE);
                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                effectShown = false;
            }
            else if(controlsShown){
                cancelHide();
                hideControls(0);
            }
            else{
                cancelHide();
                if(locked==false){
                    showControls(0);
                    if (paused==false)
                    resetHideTimer();
                }
                else{
                    if(lockButton.getVisibility()==View.GONE){
                    hideControls(3);
                    }
                    else{
                    showControls(3);
                    resetHideTimer();
                    }
                }
            }
            return true;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // While locked, drags change nothing.
            if(locked==false){
                final float x =  e1.getX();
                final float y =  e1.getY();
                int x2 = (int) e2.getX();
                int y2= (int) e2.getY();
                Display disp=getWindowManager().getDefaultDisplay();
                int width = disp.getWidth();
                int height = disp.getHeight();
                // The drag direction is chosen once per drag, from the total distance between the
                // down point e1 and the current point. A vertical move over 80 px with under 40 px
                // sideways picks volume on the right half of the screen or brightness on the left
                // half. A horizontal move over 80 px with under 40 px vertically picks seek. A
                // move that fits none leaves gestureMode at -1 and is tested again on the next
                // event.
                if(gestureMode==-1){
                if(x>width/2&&Math.abs(y-y2)>80&&Math.abs(x-x2)<40){
                    gestureMode=0;
                } else if(x<width/2&&Math.abs(y-y2)>80&&Math.abs(x-x2)<40){
                    gestureMode=1;
                }else if(Math.abs(x-x2)>80&&Math.abs(y-y2)<40){
                    gestureMode = 2;
                    // seekStart is the base for every later seekByGesture call in this drag, so
                    // offsets stay relative to where the drag began.
                    seekStart = videoView.getCurrentPosition();

                }

                }
                else if (gestureMode == 0){
                    // An upward drag gives a positive value, and half the screen height covers the
                    // full range. On a 1080 px screen, 270 px up gives 0.5, which is half of
                    // maxVolume above the starting volume.
                    adjustVolume(2*(y-y2)/height);
                gestureMode =0;
                }
                else if (gestureMode == 1){
                        adjustBrightness(2 * (y - y2) / height);
                }
                else if (gestureMode == 2){
                    // Playback pauses while seeking by drag. resumeAfterSeek makes resetGesture
                    // restart it when the finger lifts.
                    if(videoView.isPlaying()){
                        videoView.pause();
                        resumeAfterSeek=true;
                    }

                    seekByGesture((x2 - x) / width);

                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Immersive mode is unavailable before API 19, so this window flag hides the status bar;
        // it is set before the content view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            defaultRotate = savedInstanceState.getBoolean("isDefaultRotate");
        }
        // playlist stays null until onServiceConnected. Connection callbacks arrive on the main
        // thread after this method returns, so initViews has run by then.
        bindPlayService();

        // hasNavigationBar must be known before initViews sizes the placeholder bars.
        hasNavigationBar = ScreenUtils.hasNavigationBar(this);
        presetDatabase = new PresetDatabase(VideoPlayerActivity.this);
        presets =presetDatabase.getPresets();

        setContentView(R.layout.activity_video_player);
        initViews();
        setFullscreen(true);
        prefs = getSharedPreferences("video_player", MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            videoUri = intent.getData();
            // Intent data takes priority over extras. Without data or an already loaded videoPath,
            // the videoWebPath extra is used when isWebVideo is set, otherwise videoPath.
            if (videoUri != null)
            {
                videoView.setVideoURI(videoUri);
            }
            else if(!hasVideoPath){
                if(MainActivity.isWebVideo){
                    videoView.setVideoPath(getIntent().getStringExtra("videoWebPath"));}
                else{
                    videoView.setVideoPath(getIntent().getStringExtra("videoPath"));}
                if (effectShown){
                    effectContainer.setVisibility(View.GONE);
                    if (presetPopup != null && presetPopup.isShowing()) {
                        presetPopup.dismiss();
                    }
                    effectShown = false;
                }
                applyScale(scaleMode);
            }
        }
    }


    public void scheduleHide(final int hideTime) {
        handler.sendEmptyMessageDelayed(1, hideTime);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindPlayService();
        // Both messages are removed before videoView is set to null below. A queued progress or
        // hide message would otherwise run against it.
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        videoView = null;
        defaultRotate = true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Matches the request code of the overlay permission screen.
        if(requestCode==1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(this)){
                    Toast.makeText(this,getString(R.string.tip2),Toast.LENGTH_SHORT).show();
                    startWindowMode();
                }
                else{
                    Toast.makeText(this,getString(R.string.pemission_tip2),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back is ignored here while locked; onKeyUp handles it instead.
        if (locked ) {
            return;
        }

        // An open effect panel is closed first, and the next back leaves.
        if (effectContainer.getVisibility() == View.VISIBLE) {
            hideControls(0);
            return;
        }

        // Saves the current item's path, name and position for the main screen.
        if (playlist != null) {
            prefsEditor = prefs.edit();
            prefsEditor.putString("historyPath", playlist.get(playlistIndex).getPath());
            prefsEditor.putString("fileName", playlist.get(playlistIndex).getFileName());
            prefsEditor.putLong("historySeek", videoView.getCurrentPosition());
            prefsEditor.commit();
        }
        backToMain();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!locked) {
            return super.onKeyUp(keyCode, event);
        }
        // While locked, back toggles the lock controls, and every key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lockButton.getVisibility() == View.VISIBLE) {
                cancelHide();
                hideControls(3);
            } else {
                showControls(3);
                resetHideTimer();
            }
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // commit writes synchronously, so the position is stored before the activity can be
        // killed.
        prefsEditor = prefs.edit();
        long currentSeek = videoView.getCurrentPosition();
        prefsEditor.putLong("historySeek", currentSeek);
        prefsEditor.commit();
        Log.d("onPuase", "" + currentSeek);
        // With background play on, background playback is started before this video is paused.
        // onResume stops it again.
        if (InterstitialAds.isBackgroundPlay()) InterstitialAds.startBackgroundPlay();
        videoView.pause();
        //紧紧暂停视频的播放，并不释放相关Decoder资源
        paused = true;
        // Makes onResume restore the position from the saved prefs rather than from the intent's
        // historySeek.
        activityPaused = true;
        playPauseButton.setImageResource(R.drawable.control_play_selector);
    }
    @Override
    protected void onResume() {
        if ((InterstitialAds.isBackgroundPlay())) {
            InterstitialAds.stopBackgroundPlay();
        }
        // The first resume uses the position passed in the intent; later ones use the position
        // saved in onPause.
        long seek = activityPaused ? prefs.getLong("historySeek", 0) : getIntent().getLongExtra("historySeek", 0);
        videoView.seekTo((int) seek);
        cancelHide();
        if (locked&&lockButton.getVisibility()==View.VISIBLE) {
            hideControls(3);
        }
         if (videoView.isPlaying()) {
             playPauseButton.setImageResource(R.drawable.control_pause_selector);
             resetHideTimer();
        }
        super.onResume();
        activityPaused = false;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isDefaultRotate", defaultRotate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Next, previous, completion and window mode all read the playlist and index taken from
        // the service.
        mediaPlayService = ((MediaPlayService.LocalBinder) service).getService();
        playlistIndex = mediaPlayService.getCurrentIndex();
        playlist = mediaPlayService.getPlaylist();
        // onResume runs again once the playlist is known, which repeats the seek and the control
        // updates.
        onResume();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    mediaPlayService = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector.onTouchEvent(ev)) {
           return true;
        }
        // Reached only when the detector did not consume the event. onScroll returns the base
        // result, so the up event after a drag gets here and ends the gesture.
        switch(ev.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_UP:
                resetGesture();
                break;
        }
        return super.onTouchEvent(ev);
    }
    //activity焦点改变时响应
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
