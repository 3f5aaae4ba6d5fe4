/*
 * A SurfaceView that plays one video URI through a MediaPlayer it creates and owns, and drives a
 * MediaController. Opening needs both a URI and a live surface, so setVideoURI and surfaceCreated
 * both call openVideo, and it returns early until both exist. Preparation is asynchronous: seeks
 * and starts requested before the prepared callback are stored in seekPosition and playWhenReady
 * and applied once the video size matches the surface. The view also owns the Equalizer,
 * BassBoost, Virtualizer and PresetReverb on the player's audio session, and keeps their levels in
 * fields that are read from and written to the default SharedPreferences. It also writes static
 * orientation flags on VideoPlayerActivity and MainActivity, and setVideoScale reads the
 * MainActivity flag back.
 */
package com.cyrotro.bluerayvideoplayer.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrotro.bluerayvideoplayer.MainActivity;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;

import java.io.IOException;

import unnamed.ScreenUtils;

/**
 * Implements MediaPlayerControl so that a MediaController can drive playback through the overrides
 * below, each of which checks that a prepared player exists before using it.
 */
public class VideoView extends SurfaceView implements
        MediaController.MediaPlayerControl {
    private Uri videoUri;
    private int videoWidth;
    private int videoHeight;
    /**
     * A seek target in milliseconds, stored while the player is not prepared and applied and reset
     * to 0 by the prepared or surfaceChanged callback.
     */
    private int seekPosition;
    /**
     * Last surface size from surfaceChanged; playback starts only once this equals the video size,
     * after setFixedSize has taken effect.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * -1 means unknown; openVideo resets it and getDuration fills it in.
     */
    private int cachedDuration;
    /**
     * Runs when the decoder reports a new size: it updates the stored dimensions, notifies the
     * SizeChangeListener, then resizes the surface buffer, which leads to a later surfaceChanged
     * call. A 0 width or height leaves the surface size alone.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChanged();
            }
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };
    /**
     * Set only by the prepared callback and cleared by openVideo; most control methods do nothing
     * to the player until it is true.
     */
    private boolean prepared;
    /**
     * A start request made before preparation, which the prepared callback consumes; pause and
     * setVideoURI clear it.
     */
    private boolean playWhenReady;
    private int bufferPercentage;
    private SizeChangeListener sizeChangeListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Called by the MediaPlayer after prepareAsync. It enables the controller, picks a screen
     * orientation from the video's aspect, then applies any stored seek or start.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;

            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            VideoPlayerActivity.backgroundPlay = false;
            // With defaultRotate set, a wide or square video (e.g. 1920x1080) requests landscape
            // and a tall one portrait; without it the choice is inverted. MainActivity.isLandscape
            // records the result for setVideoScale.
            if (VideoPlayerActivity.defaultRotate == true) {
                if (videoWidth >= videoHeight) {
                    ((Activity) context)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    MainActivity.isLandscape = true;
                } else {
                    ((Activity) context)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    MainActivity.isLandscape = false;
                }
            } else {
                if (videoWidth >= videoHeight) {
                    ((Activity) context)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    MainActivity.isLandscape = false;
                } else {
                    ((Activity) context)
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    MainActivity.isLandscape = true;
                }
            }
            // When the surface already has the video's size, seek and start here; otherwise
            // surfaceChanged does it once the resize from setFixedSize arrives.
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (seekPosition != 0) {
                        mediaPlayer.seekTo(seekPosition);
                        seekPosition = 0;
                    }
                    if (playWhenReady) {
                        mediaPlayer.start();
                        playWhenReady = false;
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else if (!isPlaying()
                            && (seekPosition != 0 || getCurrentPosition() > 0)) {
                        if (mediaController != null) {
                            mediaController.show(0);
                        }
                    }
                }
            } else {
                // A 0 dimension, such as audio with no video track, gives no surface resize to
                // wait for, so the stored seek and start are applied at once.
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                if (playWhenReady) {
                    mediaPlayer.start();
                    playWhenReady = false;
                }
            }

        }
    };
    /**
     * Hides the controller, then forwards to the client listener with the current player.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaController != null) {
                mediaController.hide();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };
    /**
     * Logs both codes, hides the controller and offers the error to the client listener. It
     * returns true whatever the client returns, which tells MediaPlayer the error was handled, so
     * the completion listener is not also invoked.
     */
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.d(logTag, "Error: " + framework_err + "," + impl_err);
            if (mediaController != null) {
                mediaController.hide();
            }
            if (errorListener != null) {
                if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    return true;
                }
            }
            if (getWindowToken() != null) {
            }

            return true;
        }
    };
    /**
     * Stores the last download percentage reported for streamed sources; getBufferPercentage
     * returns it.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };
    private String logTag = "VideoView";
    private SharedPreferences preferences;
    /**
     * Must be an Activity, because the prepared callback casts it to set the requested
     * orientation.
     */
    private Context context = null;
    // effect
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;
    private boolean effectEnabled = false; // 默认没开启特效
    private short bassLevel;
    private short reverbLevel;
    private short virtualizerLevel;
    private int pan;
    private int volume;
    /**
     * Equalizer level range read from a throwaway Equalizer in openVideo; both stay 0 until that
     * read succeeds, and setBandLevel clamps every level into this range.
     */
    private short minBandLevel;
    private short maxBandLevel;
    private boolean settingsLoaded = false;// 是否已读取保存的音效设置
    private int bandLevels[] = new int[5]; // Equalizer中一共有5个频率波段
    // display
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w,
                                   int h) {
            surfaceWidth = w;
            surfaceHeight = h;
            // Acts only when a prepared player's video size equals the new surface size, the case
            // the prepared callback leaves to this method.
            if (mediaPlayer != null && prepared && videoWidth == w
                    && videoHeight == h) {
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                // This path resumes unless the activity's static paused flag is set; playWhenReady
                // is not consulted.
                if (!VideoPlayerActivity.paused) {
                    mediaPlayer.start();
                }
                if (mediaController != null) {
                    mediaController.show();
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Storing the holder first lets openVideo pass its early check.
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Settings are saved, once openVideo has read them, and the effects released before
            // the player is released. Clearing surfaceHolder makes openVideo return early until a
            // new surface is created.
            if (settingsLoaded) {
                savePreferences();
            }
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hide();
            }
            // Effects run on the player's audio session, so they are released while the player
            // still exists.
            setSoundEffectEnabled(false);
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    };
    private MediaController mediaController;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private int audioSessionId = 0;

    /**
     * Every constructor records the context and registers the surface callback through
     * initVideoView.
     */
    public VideoView(Context context) {
        super(context);
        this.context = context;
        initVideoView();
    }

    /**
     * Delegates to the three-argument constructor.
     */
    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();
    }

    /**
     * Registers the surface callback so that openVideo runs when the surface exists, and makes the
     * view focusable so that onKeyDown receives key events.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        // Push-buffer type lets the media decoder write straight to the surface on older Android
        // releases.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Needs both a player and a controller, so it runs from openVideo and from setMediaController,
     * whichever comes later. The controller is anchored to the parent view when there is one, and
     * stays disabled until preparation.
     */
    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this
                    .getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(prepared);
        }
    }

    /**
     * Band must be 0 to 4; the stored int is narrowed to the equalizer's short level type.
     */
    public short getBandLevel(int band) {
        return (short) bandLevels[band];
    }

    private void toggleMediaController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Silences both channels without touching the stored pan and volume; unmute restores full 1.0
     * gain rather than the pan and volume values.
     */
    public void mute() {
        mediaPlayer.setVolume(0f, 0f);
    }

    public void unmute() {
        mediaPlayer.setVolume(1f, 1f);
    }

    // 退出时保存设置参数
    public void savePreferences() {
        // Writes under the same keys that openVideo reads, so a saved value replaces the default
        // on the next first open.
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("effect_on_video", effectEnabled);
        for (int i = 0; i < 5; i++) {
            ed.putInt("EQ_Value_video" + i, bandLevels[i]);
        }
        ed.putInt("bassLevel_video", bassLevel);
        ed.putInt("virtualizerLevel_video", virtualizerLevel);
        ed.putInt("reverb_value_video", reverbLevel);
        ed.putInt("vol_pan_video", pan);
        ed.putInt("vol_lev_video", volume);
        // commit writes synchronously before returning, so the values are stored before the player
        // is torn down in surfaceDestroyed.
        ed.commit();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Stops the player and releases the effects but keeps the player object; a later start needs a
     * new openVideo.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            setSoundEffectEnabled(false);
        }
    }

    /**
     * Builds a fresh player for the current URI and surface, starts asynchronous preparation and
     * rebuilds the effects. Only IOException and IllegalArgumentException are routed to the error
     * listener; other exceptions propagate to the caller.
     */
    public void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }

        // Broadcasts a pause command to the system music service so that its audio does not mix
        // with the video.
        Intent it = new Intent("com.android.music.musicservicecommand");
        it.putExtra("command", "pause");
        context.sendBroadcast(it);

        // Any earlier player is reset and released before the new one is created.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // Cleared before prepareAsync so that no control method uses the new player before its
            // prepared callback.
            prepared = false;
            cachedDuration = -1;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            // Effects are created on this session id, so it is taken from the new player before
            // any effect is built.
            audioSessionId = mediaPlayer.getAudioSessionId();
            attachMediaController();

            // This runs only on the first successful open. A throwaway Equalizer supplies the band
            // range and the default band levels, then is released. If anything throws,
            // settingsLoaded stays false and the read is retried on the next open.
            if (!settingsLoaded) {// 首次打开时读取保存的音效设置
                try {
                    equalizer = new Equalizer(0, audioSessionId);

                    minBandLevel = equalizer.getBandLevelRange()[0];
                    maxBandLevel = equalizer.getBandLevelRange()[1];

                    for (int i = 0; i < 5; i++) {
                        bandLevels[i] = preferences.getInt("EQ_Value_video" + i,
                                equalizer.getBandLevel((short) i));
                    }
                    effectEnabled = preferences.getBoolean("effect_on_video",
                            true);
                    bassLevel = (short) preferences.getInt("bassLevel_video", 500);
                    virtualizerLevel = (short) preferences.getInt(
                            "virtualizerLevel_video", 500);
                    reverbLevel = (short) preferences.getInt("reverb_value_video",
                            0);
                    pan = preferences.getInt("vol_pan_video", 50);
                    volume = preferences.getInt("vol_lev_video", 50);
                    equalizer.release();
                    equalizer = null;
                    settingsLoaded = true;
                } catch (Exception e) {
                }
            }
            // Releases effects bound to any earlier session and, if enabled, recreates them on the
            // new one with the stored levels.
            setSoundEffectEnabled(false);
            if (effectEnabled) { // 之前开启了特效
                setSoundEffectEnabled(true);
            }
        } catch (IOException ex) {
            // The same handler as for player errors, so the client listener sees a failed open as
            // MEDIA_ERROR_UNKNOWN.
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Reads from the current player, so it requires one to exist.
     */
    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    public int getBassLevel() {
        return bassLevel;
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Only a positive duration is cached; a 0 or -1 from the player is queried again on each call.
     * Without a prepared player it returns -1 and clears the cache.
     */
    @Override
    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            if (cachedDuration > 0) {
                return cachedDuration;
            }
            cachedDuration = mediaPlayer.getDuration();
            return cachedDuration;
        }
        cachedDuration = -1;
        return cachedDuration;
    }

    // effect
    public int getPan() {
        return pan;
    }

    public short getReverbLevel() {
        return reverbLevel;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public Uri getVideoURI() {
        return videoUri;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVirtualizerLevel() {
        return virtualizerLevel;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Reports the stored flag, which may differ from whether effect objects exist right now.
     */
    public boolean get_effect_on() {
        return effectEnabled;
    }

    public int get_maxEQLevel() {
        return maxBandLevel;
    }

    public int get_minEQLevel() {
        return minBandLevel;
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null && prepared) ? mediaPlayer.isPlaying()
                : false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are never handled here, and nothing is handled before
        // preparation or without a controller; those keys go straight to super.
        if (prepared && keyCode != KeyEvent.KEYCODE_BACK
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_MENU
                && keyCode != KeyEvent.KEYCODE_CALL
                && keyCode != KeyEvent.KEYCODE_ENDCALL
                && mediaPlayer != null
                && mediaController != null) {
            // The play/pause and headset keys pause a playing video and start a paused one. Only
            // these keys are consumed; all other keys also reach super.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else {
                // Stop pauses a playing video instead of stopping it. Any other key, including
                // stop while paused, toggles the controller and then also reaches super.
                if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    toggleMediaController();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 0 default, the view takes the parent's offered size for EXACTLY or AT_MOST specs
        // and 0 for UNSPECIFIED, ignoring the video's aspect; setVideoScale controls the size
        // through layout params.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        // Not consuming the event means later events of the same gesture go to other views; only
        // the first one toggles the controller.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    @Override
    public void pause() {
        // Effects are released on pause and rebuilt by start when effectEnabled is set.
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setSoundEffectEnabled(false);
            }
        }
        // Cleared even when nothing was playing, which cancels a start still waiting for
        // preparation.
        playWhenReady = false;
    }

    @Override
    public void seekTo(int msec) {
        // Before preparation the target is only stored; a second call replaces it.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekPosition = msec;
        }
    }

    /**
     * Clamps the level into the equalizer range, e.g. range -1500..1500 and level 2000 stores
     * 1500. Before the range is loaded, both limits are 0 and every level becomes 0. Band must be
     * 0 to 4.
     */
    public void setBandLevel(int band, int level) {
        synchronized (this) {
            if (minBandLevel > level)
                bandLevels[band] = minBandLevel;
            else if (maxBandLevel < level)
                bandLevels[band] = maxBandLevel;
            else
                bandLevels[band] = level;
            // Without a live equalizer the level is only stored and is applied when effects are
            // next enabled.
            if (equalizer != null) {
                equalizer.setBandLevel((short) band, (short) bandLevels[band]);
            }
        }
    }

    public void setBassLevel(int level) {
        synchronized (this) {
            // The int is narrowed to short without clamping, then pushed to the live BassBoost if
            // one exists.
            bassLevel = (short) level;
            if (bassBoost != null) {
                bassBoost.setStrength(bassLevel);
            }
        }
    }

    /**
     * Only sets the flag; effect objects are created or released on the next start, open or
     * explicit setSoundEffectEnabled.
     */
    public void setEffect_on(boolean effectOn) {
        this.effectEnabled = effectOn;
    }

    /**
     * Hides any previous controller before replacing it, then attaches the new one if a player
     * exists.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    public void setMySizeChangeLinstener(SizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * The value is passed to the reverb as a preset index. The first call after the effects are
     * released creates and enables a new PresetReverb on the current session.
     */
    public void setReverb(short reverbLevel) {
        synchronized (this) {
            this.reverbLevel = reverbLevel;
            if (presetReverb != null) {
                presetReverb.setPreset(reverbLevel);
            } else {
                // Created with priority 1, while the other effects use 0.
                presetReverb = new PresetReverb(1, audioSessionId);
                presetReverb.setEnabled(true);
                presetReverb.setPreset(reverbLevel);
            }
        }
    }

    // 在开启和关闭特效时调用
    public void setSoundEffectEnabled(boolean on) {
        // Enabling creates each missing effect on the current audio session and reapplies every
        // stored level through its setter. Disabling disables and releases all four effects and
        // resets the player gain to 1.0 on both channels.
        if (on) {
            try {
                if (equalizer == null) {
                    equalizer = new Equalizer(0, audioSessionId);
                    equalizer.setEnabled(true); // 一定要记得打开，否则不起作用
                }
            } catch (Exception e) {
                Toast.makeText(context, "load equalizer error", Toast.LENGTH_LONG)
                        .show();
            }
            // Runs even when Equalizer creation failed and showed the toast; setBandLevel then
            // only stores the clamped levels.
            for (int i = 0; i < 5; i++) {
                setBandLevel(i, bandLevels[i]);
            }

            // Unlike the equalizer, BassBoost and Virtualizer creation are not wrapped in a try,
            // so their failure propagates to the caller.
            if (bassBoost == null) {
                bassBoost = new BassBoost(0, audioSessionId);
                bassBoost.setEnabled(true);
            }
            setBassLevel(bassLevel);

            if (virtualizer == null) {
                virtualizer = new Virtualizer(0, audioSessionId);
                virtualizer.setEnabled(true);
            }
            setVirtualizerLevel(virtualizerLevel);
            // Pan and volume become player gains only while effects are on; the off branch below
            // overrides them with full volume.
            setVolume(pan, volume);
            setReverb(reverbLevel);
        } else {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }

            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }

            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }

            if (presetReverb != null) {
                presetReverb.setEnabled(false);
                presetReverb.release();
                presetReverb = null;
            }
            // The catch absorbs a failure such as there being no player, e.g. when called before
            // the first open.
            try {
                mediaPlayer.setVolume(1, 1);
            } catch (Exception e) {
            }

        }
    }

    /**
     * A path that fails to parse is ignored and leaves the current video unchanged.
     */
    public void setVideoPath(String path) {
        try {
            setVideoURI(Uri.parse(path));
        } catch (Exception e) {
        }
    }

    /**
     * Sets an explicit size and centres the view with equal margins on opposite sides. For a
     * screen height of 1920 and a height of 1080, the top and bottom margins are (1920 - 1080) / 2
     * = 420. The extra width or height added depends on the orientation recorded in
     * MainActivity.isLandscape.
     */
    public void setVideoScale(int width, int height) {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        lp.height = height;
        lp.width = width;
        int sH = ScreenUtils.getScreenHeight(context);
        int sW = ScreenUtils.getScreenWidth(context);

        // Extra width is added in landscape and extra height in portrait, so the centring uses the
        // enlarged span along the long axis.
        if (MainActivity.isLandscape) {
            sW += ScreenUtils.getExtraWidth(context);
        } else {
            sH += ScreenUtils.getExtraHeight(context);
        }

        int topMargin = (sH - height) / 2;
        int horizontalMargin = (sW - width) / 2;

        lp.setMargins(horizontalMargin, topMargin,
                horizontalMargin, topMargin);

        setLayoutParams(lp);
    }

    /**
     * Clears any start or seek stored for the previous URI before opening, then opens at once if a
     * surface already exists; otherwise surfaceCreated opens it later.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        playWhenReady = false;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setVirtualizerLevel(int level) {
        synchronized (this) {
            virtualizerLevel = (short) level;
            if (virtualizer != null) {
                virtualizer.setStrength(virtualizerLevel);
            }
        }
    }

    /**
     * Pan 0 to 100 sets the left and right gains on a constant-power curve, each scaled by volume
     * / 100. With pan 0, left is 1 × volume / 100 and right is 0. With pan 50 and volume 50, each
     * side is sqrt(0.75) × 0.5 ≈ 0.433. Only pan 0 to 100 keeps the square-root argument
     * non-negative.
     */
    public void setVolume(int pan, int volume) {
        this.pan = pan;
        this.volume = volume;
        float vl, vr;
        vl = (float) Math.sqrt(1.0 - pan * pan / (1e4)) * volume / 100f;
        vr = (float) Math.sqrt(1.0 - (100 - pan) * (100 - pan) / (1e4))
                * volume / 100f;

        mediaPlayer.setVolume(vl, vr); // 左声道，右声道

    }

    /**
     * On a prepared player it starts at once and rebuilds the effects released by pause; otherwise
     * the request waits in playWhenReady for the prepared callback.
     */
    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            if (effectEnabled) {
                setSoundEffectEnabled(true);
            }
            playWhenReady = false;
        } else {
            playWhenReady = true;
        }
    }

    /**
     * Called from the video-size callback before the surface buffer is resized, so a listener can
     * read the new getVideoWidth and getVideoHeight.
     */
    public interface SizeChangeListener {
        void onSizeChanged();
    }
}
