/*
 * Plays videos in two ways: in a floating overlay window built around a WindowVideoView that the
 * user can drag, resize and tap, or in the background on a separate MediaPlayer whose progress
 * appears in a custom notification. Bound clients reach the service through LocalBinder and drive
 * it with openWindowPlayer, playCurrentIndex, stopPlayback and switchOrientation. The
 * notification's play, next and exit buttons broadcast actions back to a receiver that onCreate
 * registers, so onCreate must run before any playback or window work. The two modes share the
 * static playlist and currentIndex and the "video_player" preferences, which hold historySeek,
 * historyPath and fileName. A Handler with message codes 1 to 4 changes control visibility and
 * video scaling after the touch handlers and window updates.
 */
package com.cyrotro.bluerayvideoplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotro.bluerayvideoplayer.views.WindowVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.ScreenUtils;
import unnamed.VideoItem;

/**
 * Instance fields hold the overlay and player state, while playlist and currentIndex are static,
 * so every instance of the service shares them.
 */
public class MediaPlayService extends Service {

    /**
     * Multiplies by the density that initService reads, and adds 0.5 before truncating so positive
     * values round to nearest: density 2.75 and 210 dp give 577.5 + 0.5 = 578 px. Until
     * initService runs, density is 0.0 and every result is 0.
     */
    private int dpToPx(float dp) {
        return (int) (density * dp + 0.5);
    }

    /**
     * Called on every notification refresh, so each refresh decodes a frame again. getFrameAtTime
     * with no argument lets the platform pick the frame. The IOException from release is ignored,
     * so the frame is returned either way.
     */
    public static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        Bitmap frame = mediaMetadataRetriever.getFrameAtTime();
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
        }
        return frame;
    }

    /**
     * Splits whole seconds into fields: 3725 gives totalMinutes 62, hours 1, minutes 2, seconds 5,
     * so "01:02:05". 125 gives "02:05", because the hour field is left out when it is zero. Hours
     * are not capped at two digits.
     */
    public static String formatTime(int totalSeconds) {
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Used by the zoom handle while it moves: resizeWindow grows the width by touchX - lastTouchX,
     * and lastTouchX then moves forward so the next event applies only its own step.
     */
    private void handleDrag(MotionEvent event) {
        touchX = event.getRawX();
        resizeWindow(layoutParams);
        lastTouchX = event.getRawX();
    }

    /**
     * Moves the overlay by the raw-pixel distance between the last and the current touch. The
     * caller has to advance lastTouchX/lastTouchY afterwards, or the next call adds the same
     * distance again.
     */
    private void updateWindowPosition(WindowManager.LayoutParams layoutParams) {
        if (windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            layoutParams.x += (int) (touchX - lastTouchX);
            layoutParams.y += (int) (touchY - lastTouchY);
            this.windowManager.updateViewLayout(this.windowView, layoutParams);
        }
    }

    /**
     * Rebuilds the whole notification on each call, using a frame thumbnail, the title, the
     * position text and a play or pause icon that follows mediaPlayer.isPlaying(). The fixed id 21
     * makes each call replace the previous notification, and hideNotification cancels the same id.
     */
    private void showNotification(String pathString, String name, String positionText) {
        this.notificationShown = true;
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_backplay);
        remoteViews.setImageViewBitmap(R.id.play_back_img, getVideoFrame(pathString));
        remoteViews.setTextViewText(R.id.tv_title, name);
        remoteViews.setTextViewText(R.id.tv_duration, positionText);
        remoteViews.setImageViewResource(R.id.notify_play,
                this.mediaPlayer.isPlaying() ? R.drawable.mediacontroller_pause_on : R.drawable.mediacontroller_play_on);
        Intent playIntent = new Intent();
        playIntent.setAction(this.playAction);
        // All three button PendingIntents use request code 1; they stay separate because their
        // actions differ, and PendingIntent matching compares the action.
        remoteViews.setOnClickPendingIntent(R.id.notify_play, PendingIntent.getBroadcast(this, 1, playIntent, 0));
        Intent nextIntent = new Intent();
        nextIntent.setAction(this.nextAction);
        remoteViews.setOnClickPendingIntent(R.id.notify_next, PendingIntent.getBroadcast(this, 1, nextIntent, 0));
        Intent exitIntent = new Intent();
        exitIntent.setAction(this.exitAction);
        remoteViews.setOnClickPendingIntent(R.id.notify_exit, PendingIntent.getBroadcast(this, 1, exitIntent, 0));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // FLAG_UPDATE_CURRENT replaces the extras, so tapping the notification opens the
        // full-screen player at the position read on the latest refresh.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, createPlayerIntent(pathString, name), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(R.drawable.icon_white);
        builder.setContent(remoteViews);
        notificationManager.notify(21, builder.build());
    }

    /**
     * hide controls the bar, the fullscreen button and the play button, and hideZoom controls the
     * zoom handle alone. Handler message 1 passes (true, false), 3 passes (false, false) and 4
     * passes (true, true).
     */
    private void setControlsHidden(boolean hide, boolean hideZoom) {
        this.controlBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.fullscreenButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.playButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.zoomButton.setVisibility(hideZoom ? View.GONE : View.VISIBLE);
    }

    /**
     * Records the mode and sizes the video surface inside the overlay. Mode 0 fits the video
     * inside the box, mode 1 stretches it to the box, mode 2 uses the window's current pixel size,
     * and mode 3 grows the video until it covers the box. Handler message 2 reapplies the stored
     * mode after each window update.
     */
    private void applyScaleMode(int mode) {
        if (this.videoView != null) {
            this.scaleMode = mode;
            int videoWidth = this.videoView.getVideoWidth();
            int videoHeight = this.videoView.getVideoHeight();
            int scaledWidth;
            int scaledHeight;
            switch (mode) {
                case 0:
                    // In landscape the status bar height is added to the width; in portrait the
                    // navigation bar height is added to the height.
                    if (this.landscape) {
                        scaledWidth = dpToPx(this.windowWidth);
                        scaledWidth += ScreenUtils.getStatusBarHeight(this);
                        scaledHeight = dpToPx(this.windowHeight);
                        // Zero sizes mean the video's dimensions are not known yet. The guard
                        // avoids dividing by zero and leaves the unscaled box size in place.
                        if (videoWidth > 0 && videoHeight > 0) {
                            // Cross-multiplying compares aspect ratios without floating point. For
                            // a 1920x1080 video in a 420x320 box, 1920*320 = 614400 > 420*1080 =
                            // 453600, so the video is wider, and the height shrinks to
                            // 420*1080/1920 = 236.
                            if (videoWidth * scaledHeight > scaledWidth * videoHeight) {
                                scaledHeight = (scaledWidth * videoHeight) / videoWidth;
                            } else if (videoWidth * scaledHeight < scaledWidth * videoHeight) {
                                scaledWidth = (scaledHeight * videoWidth) / videoHeight;
                            }
                        }
                        this.videoView.setVideoScale(scaledWidth, scaledHeight);
                        return;
                    }
                    scaledWidth = dpToPx(this.windowWidth);
                    scaledHeight = dpToPx(this.windowHeight) + ScreenUtils.getNavigationBarHeight(this);
                    if (videoWidth > 0 && videoHeight > 0) {
                        if (videoWidth * scaledHeight > scaledWidth * videoHeight) {
                            scaledHeight = (scaledWidth * videoHeight) / videoWidth;
                        } else if (videoWidth * scaledHeight < scaledWidth * videoHeight) {
                            scaledWidth = (scaledHeight * videoWidth) / videoHeight;
                        }
                    }
                    this.videoView.setVideoScale(scaledWidth, scaledHeight);
                    return;
                case 1:
                    if (this.landscape) {
                        this.videoView.setVideoScale(dpToPx(this.windowWidth) + ScreenUtils.getStatusBarHeight(this), dpToPx(this.windowHeight));
                        return;
                    } else {
                        this.videoView.setVideoScale(dpToPx(this.windowWidth), dpToPx(this.windowHeight) + ScreenUtils.getNavigationBarHeight(this));
                        return;
                    }
                // Uses the overlay's pixel size directly, so after a resize the video follows the
                // window. This is the constructor's default mode.
                case 2:
                    this.videoView.setVideoScale(this.layoutParams.width, this.layoutParams.height);
                    return;
                // The comparisons are the reverse of mode 0, so the side that is too short grows
                // instead of the long side shrinking. For 1920x1080 in a 420x320 box, the width
                // becomes 320*1920/1080 = 568, which is wider than the box.
                case 3:
                    if (this.landscape) {
                        scaledWidth = dpToPx(this.windowWidth);
                        scaledWidth += ScreenUtils.getStatusBarHeight(this);
                        scaledHeight = this.windowHeight;
                        if (videoWidth > 0 && videoHeight > 0) {
                            if (videoWidth * scaledHeight < scaledWidth * videoHeight) {
                                scaledHeight = (scaledWidth * videoHeight) / videoWidth;
                            } else if (videoWidth * scaledHeight > scaledWidth * videoHeight) {
                                scaledWidth = (scaledHeight * videoWidth) / videoHeight;
                            }
                        }
                        this.videoView.setVideoScale(scaledWidth, scaledHeight);
                        return;
                    }
                    scaledWidth = dpToPx(this.windowWidth);
                    scaledHeight = this.windowHeight + ScreenUtils.getNavigationBarHeight(this);
                    if (videoWidth > 0 && videoHeight > 0) {
                        if (videoWidth * scaledHeight < scaledWidth * videoHeight) {
                            scaledHeight = (scaledWidth * videoHeight) / videoWidth;
                        } else if (videoWidth * scaledHeight > scaledWidth * videoHeight) {
                            scaledWidth = (scaledHeight * videoWidth) / videoHeight;
                        }
                    }
                    this.videoView.setVideoScale(scaledWidth, scaledHeight);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * New width = current width + horizontal drag distance. The height follows the
     * windowWidth:windowHeight ratio: 420 px + 30 gives 450, and with 210x160 that is 450*160/210
     * = 342. A result above the screen bounds or below the default size in pixels is dropped
     * without any change. Integer division truncates the height.
     */
    private void resizeWindow(WindowManager.LayoutParams layoutParams) {
        if (this.windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            int w = layoutParams.width;
            // The video view is given the old window size before the new size is checked.
            this.videoView.setDefaultSize(w, layoutParams.height);
            int maxWidth = getMaxWidth();
            int newWidth = (int) (w + (this.touchX - this.lastTouchX));
            // openWindowPlayer calls closeWindow first, which sets windowWidth to baseWidth, so
            // the divisor here is non-zero once a window exists.
            int newHeight = (this.windowHeight * newWidth) / this.windowWidth;
            if (newHeight <= getMaxHeight() && newWidth <= maxWidth && newHeight >= dpToPx(this.windowHeight) && newWidth >= dpToPx(this.windowWidth)) {
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                updateWindowLayout(layoutParams);
            }
        }
    }

    /**
     * Reads the service's videoPath and fileName fields and the current position of mediaPlayer,
     * so mediaPlayer has to exist when this is called.
     */
    private Intent createPlayerIntent(String path, String name) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        long seek = this.mediaPlayer.getCurrentPosition();
        intent.putExtra("videoPath", this.videoPath);
        intent.putExtra("historySeek", seek);
        intent.putExtra("fileName", this.fileName);
        return intent;
    }

    /**
     * Message 2 is posted 60 ms after the window update, so applyScaleMode runs after the new size
     * has been applied and not inside this call.
     */
    private void updateWindowLayout(WindowManager.LayoutParams layoutParams) {
        this.windowManager.updateViewLayout(this.windowView, layoutParams);
        this.handler.sendEmptyMessageDelayed(2, 60);
    }

    /**
     * Must run after windowView is inflated, because it looks up the video view inside it. The
     * size listener changes the default window size (in dp) to match the video's aspect within the
     * base box, and the prepared listener resumes from historySeek.
     */
    private void setupVideo(String videoUrl) {
        this.videoView = (WindowVideoView) this.windowView.findViewById(R.id.window_video);
        this.videoView.setMySizeChangeLinstener(
                new WindowVideoView.SizeChangeListener() {
                    @Override
                    public void onSizeChanged() {
                        if (windowView != null) {
                            layoutParams.gravity = Gravity.TOP;
                            int w = videoView.getVideoWidth();
                            int h = videoView.getVideoHeight();
                            // Fit the default window size to the video's aspect ratio
                            if (w > 0 && h > 0) {
                                // With a base of 210x160 and a 1920x1080 video: 160*1920 = 307200
                                // > 210*1080 = 226800, so the height becomes 210*1080/1920 = 118
                                // and the width stays 210. When the ratios are equal, neither
                                // branch runs and the size that closeWindow set is kept.
                                if (baseHeight * w > baseWidth * h) {
                                    windowHeight = (baseWidth * h) / w;
                                    windowWidth = baseWidth;
                                } else if (baseHeight * w < baseWidth * h) {
                                    windowWidth = (baseHeight * w) / h;
                                    windowHeight = baseHeight;
                                }
                            }
                            videoView.setDefaultSize(windowWidth, windowHeight);
                            layoutParams.width = dpToPx(windowWidth);
                            layoutParams.height = dpToPx(windowHeight);
                            updateWindowLayout(layoutParams);
                        }
                    }
                }
        );
        this.videoView.setVideoURI(Uri.parse(videoUrl));
        this.videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // historySeek comes from restoreHistory, or from closeWindow when a window
                        // was open before.
                        mp.seekTo((int) historySeek);
                    }
                }
        );
        this.videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        historySeek = 0;
                        mp.stop();
                        closeWindow();
                    }
                }
        );
    }

    /**
     * Runs after the orientation changes. In portrait, a width above the screen width is capped
     * and the height follows the aspect ratio. In landscape, a height above the maximum is capped
     * and the width follows. Otherwise the width is kept and the height is recomputed and capped.
     * resizeWindow then applies the size only within its bounds, using the last recorded drag
     * distance.
     */
    private void clampWindowSize(WindowManager.LayoutParams layoutParams) {
        if (this.windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            int w = layoutParams.width;
            int h = layoutParams.height;
            int maxWidth = getMaxWidth();
            int maxHeight = getMaxHeight();
            if (!this.landscape && w > maxWidth) {
                layoutParams.width = maxWidth;
                layoutParams.height = (this.windowHeight * maxWidth) / this.windowWidth;
            } else if (this.landscape && h > maxHeight) {
                layoutParams.width = (this.windowWidth * maxHeight) / this.windowHeight;
                layoutParams.height = maxHeight;
            } else {
                layoutParams.width = w;
                h = (w * this.windowHeight) / this.windowWidth;
                if (h > maxHeight) {
                    h = maxHeight;
                }
                layoutParams.height = h;
            }
            resizeWindow(layoutParams);
        }
    }

    /**
     * Resumes only when the stored historyPath matches this path; any other video starts at 0.
     */
    private void restoreHistory(String videoPath) {
        this.historyPath = this.prefs.getString("historyPath", "");
        if (this.historyPath.equals(videoPath)) {
            this.historySeek = this.prefs.getLong("historySeek", 0);
            return;
        }
        this.historySeek = 0;
        Toast.makeText(this, "hitoryPosition:==" + this.historySeek, Toast.LENGTH_SHORT).show();
    }

    /**
     * Background playback always gets a fresh MediaPlayer, and the old one is reset and released
     * first so only one plays. prepareAsync returns at once: preparedListener later seeks to the
     * stored historySeek and starts, and completionListener moves on to playNext. Only IOException
     * is caught here, and it marks the service as not playing.
     */
    private void playFile(String path, String name) {
        this.playing = true;
        this.videoPath = path;
        this.fileName = name;
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this.preparedListener);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            this.mediaPlayer.setDataSource(this, Uri.parse(path));
            this.mediaPlayer.prepareAsync();
        } catch (IOException exception) {
            exception.printStackTrace();
            setPlaying(false);
        }
    }

    /**
     * The screen size is reloaded before clamping, so the bounds use the new orientation's
     * dimensions.
     */
    private void applyLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        loadScreenSize();
        clampWindowSize(this.layoutParams);
    }

    /**
     * Wires the overlay's controls. The play button toggles the window's own video view, not the
     * background MediaPlayer. The zoom handle and the window share touchX/lastTouchX, and
     * touchingZoom keeps the window's listener out while the handle is held.
     */
    private void setupControls(String path, String name) {
        this.controlBar = (RelativeLayout) this.windowView.findViewById(R.id.videoview_bar);
        this.playButton = (ImageView) this.windowView.findViewById(R.id.play_img);
        this.fileNameView = (TextView) this.windowView.findViewById(R.id.mediacontroller_file_name);
        ImageView closeButton = (ImageView) this.windowView.findViewById(R.id.back_img);
        this.fullscreenButton = (ImageView) this.windowView.findViewById(R.id.full_img);
        this.zoomButton = (ImageView) this.windowView.findViewById(R.id.zoom_img);
        this.fileNameView.setText(name);
        this.playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playButton.setImageResource(R.drawable.screen_stop);
                            return;
                        }
                        videoView.start();
                        playButton.setImageResource(R.drawable.screen_play);
                    }
                }
        );
        this.zoomButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Pressing the handle cancels any pending auto-hide, hides everything
                            // except the zoom handle and records where the drag starts.
                            case MotionEvent.ACTION_DOWN:
                                touchingZoom = true;
                                if (handler.hasMessages(4)) {
                                    handler.removeMessages(4);
                                }
                                handler.sendEmptyMessage(1);
                                lastTouchX = event.getRawX();
                                touchConsumed = true;
                                break;
                            // Releasing the handle applies the final step, shows the controls
                            // again and schedules a full hide after 3 seconds.
                            case MotionEvent.ACTION_UP:
                                touchingZoom = false;
                                touchX = event.getRawX();
                                resizeWindow(layoutParams);
                                handler.sendEmptyMessage(3);
                                handler.sendEmptyMessageDelayed(4, 3000);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Throttle resizing while dragging the zoom handle
                                long current = Calendar.getInstance().getTimeInMillis();
                                // Events less than 65 ms after the last accepted one are dropped,
                                // so about 15 resizes per second at most are applied.
                                if (current - lastMoveTime > 65) {
                                    lastMoveTime = current;
                                    handleDrag(event);
                                    break;
                                }
                                break;
                        }
                        return touchConsumed;
                    }
                }
        );
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops the video before closeWindow reads its position and removes the
                        // overlay.
                        videoView.stopPlayback();
                        closeWindow();
                    }
                }
        );
        this.fullscreenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // closeWindow runs first because it stores the video's current position in
                        // historySeek, which the intent then carries. FLAG_ACTIVITY_NEW_TASK is
                        // required to start an activity from a service context.
                        closeWindow();
                        Intent intent = new Intent(MediaPlayService.this, VideoPlayerActivity.class);
                        intent.putExtra("videoPath", path);
                        intent.putExtra("historySeek", historySeek);
                        intent.putExtra("fileName", name);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
        );
        this.windowView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean handled = false;
                        if (!touchingZoom) {
                            switch (event.getAction()) {
                                // Records the press time and start point for both tap detection
                                // and dragging.
                                case MotionEvent.ACTION_DOWN:
                                    touchDownTime = System.currentTimeMillis();
                                    lastTouchX = event.getRawX();
                                    lastTouchY = event.getRawY();
                                    touchConsumed = true;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    touchUpTime = System.currentTimeMillis();
                                    // A short tap toggles the controls; a longer press ends a drag
                                    if (touchUpTime - touchDownTime <= 100) {
                                        touchConsumed = true;
                                        // A tap while the bar shows hides all controls. Otherwise
                                        // the controls are shown and a hide is scheduled 3 seconds
                                        // later, after any earlier pending hide is cancelled so
                                        // only one is queued.
                                        if (controlBar.getVisibility() == View.VISIBLE) {
                                            handler.sendEmptyMessage(4);
                                            break;
                                        }
                                        if (handler.hasMessages(4)) {
                                            handler.removeMessages(4);
                                        }
                                        handler.sendEmptyMessage(3);
                                        handler.sendEmptyMessageDelayed(4, 3000);
                                        break;
                                    }
                                    // A release after a longer press applies the last movement and
                                    // is reported as not handled.
                                    touchConsumed = false;
                                    touchX = event.getRawX();
                                    touchY = event.getRawY();
                                    updateWindowPosition(layoutParams);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // Each move shifts the window by the distance since the
                                    // previous event, then makes this point the new reference.
                                    touchX = event.getRawX();
                                    touchY = event.getRawY();
                                    updateWindowPosition(layoutParams);
                                    lastTouchX = event.getRawX();
                                    lastTouchY = event.getRawY();
                                    break;
                            }
                            handled = touchConsumed;
                        }
                        return handled;
                    }
                }
        );
    }

    /**
     * Clears the flag and cancels id 21, the id that showNotification posts under.
     */
    private void hideNotification() {
        this.notificationShown = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(21);
    }

    /**
     * With a playlist: moves to the next item, or, past the end, stays on the last index, stops
     * and tears down playback. Size 3 with index 2 becomes 3, which is ≥ 3, so the index returns
     * to 2 and playback ends. Without a playlist, the position is saved, playback stops and the
     * notification is refreshed once.
     */
    private void playNext() {
        if (playlist != null) {
            currentIndex++;
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
                this.mediaPlayer.stop();
                setPlaying(false);
                // Sends a broadcast with the "unbindService" action when the list runs out.
                sendBroadcast(new Intent().setAction("unbindService"));
                this.handler.removeCallbacks(this.progressRunnable);
                hideNotification();
                return;
            }
            String path = playlist.get(currentIndex).getPath();
            String name = playlist.get(currentIndex).getFileName();
            // The stored seek is reset before playFile, because preparedListener reads historySeek
            // from prefs when the next item is ready, so the next item starts at 0.
            this.prefs.edit().putLong("historySeek", 0).commit();
            playFile(path, name);
            return;
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("historySeek", this.mediaPlayer.getCurrentPosition());
        editor.commit();
        this.mediaPlayer.stop();
        // The runnable refreshes the notification once; since the player has stopped, it does not
        // post itself again.
        this.handler.postDelayed(this.progressRunnable, 100);
    }

    /**
     * Pausing does not touch the runnable, because the runnable stops posting itself once the
     * player is not playing. Starting posts it again to restart the notification refreshes.
     */
    private void togglePlayback() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                return;
            }
            this.mediaPlayer.start();
            this.handler.postDelayed(this.progressRunnable, 100);
        }
    }

    /**
     * Stops notification refreshes and removes the notification before saving. The code reads
     * playlist.size(), so the playlist has to be set whenever mediaPlayer exists.
     */
    private void saveAndPause() {
        this.handler.removeCallbacks(this.progressRunnable);
        hideNotification();
        if (this.mediaPlayer != null) {
            // Keeps the index in range. An empty playlist turns the index into -1, so no path is
            // looked up.
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
            }
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putLong("historySeek", this.mediaPlayer.getCurrentPosition());
            // The seek, path and name are committed together, and only when there is a valid
            // index.
            if (currentIndex != -1) {
                editor.putString("historyPath", playlist.get(currentIndex).getPath());
                editor.putString("fileName", playlist.get(currentIndex).getFileName());
                editor.commit();
            }
            this.mediaPlayer.pause();
        }
    }

    /**
     * Parameters for the overlay window. FLAG_NOT_FOCUSABLE leaves key input to whatever is below
     * it. The window type depends on the API level: TYPE_SYSTEM_ALERT from M onward, TYPE_TOAST
     * before that. The start size is the base size converted to pixels, and the initial TOP|RIGHT
     * gravity becomes TOP once a drag or resize touches the params.
     */
    private void createLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.format = PixelFormat.RGBA_8888;
        this.layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        this.layoutParams.width = dpToPx(this.baseWidth);
        this.layoutParams.height = dpToPx(this.baseHeight);
    }

    private int getMaxWidth() {
        return this.screenWidth;
    }

    /**
     * The usable height leaves out the status bar.
     */
    private int getMaxHeight() {
        return this.screenHeight - ScreenUtils.getStatusBarHeight(this);
    }

    /**
     * Sets up prefs, the window manager, the screen size, the receiver for the three notification
     * actions and the density. The window and notification code depends on all of these.
     */
    private void initService() {
        this.prefs = getSharedPreferences("video_player", Context.MODE_PRIVATE);
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        loadScreenSize();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.playAction);
        intentFilter.addAction(this.nextAction);
        intentFilter.addAction(this.exitAction);
        registerReceiver(this.actionReceiver, intentFilter);
        this.density = ScreenUtils.getDensity(this);
    }

    private void loadScreenSize() {
        this.screenWidth = ScreenUtils.getScreenWidth(this);
        this.screenHeight = ScreenUtils.getScreenHeight(this);
    }

    /**
     * Refreshes the notification with the position in whole seconds (125400 ms shows as "02:05").
     * It posts itself every 50 ms while the player is playing, and stops after the first run it
     * finds paused or stopped. Needs mediaPlayer to be non-null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            showNotification(videoPath, fileName, formatTime(mediaPlayer.getCurrentPosition()/1000));
            if (mediaPlayer.isPlaying())
                handler.postDelayed(progressRunnable, 50);
        }
    };

    /**
     * Bound clients in the same process get the service instance and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {

        public MediaPlayService getService() {
            return MediaPlayService.this;
        }
    }

    public LocalBinder localBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    /**
     * The order matters here. closeWindow removes any existing overlay and resets the default
     * size, and restoreHistory sets historySeek before the video's prepared listener reads it. The
     * layout is inflated before setupVideo and setupControls look up its children, and
     * createLayoutParams runs before addView.
     */
    public void openWindowPlayer(String path, String title) {
        closeWindow();
        restoreHistory(path);
        this.windowView = LayoutInflater.from(this).inflate(R.layout.window_player, null);
        setupVideo(path);
        setupControls(path, title);
        createLayoutParams();
        this.windowManager.addView(this.windowView, this.layoutParams);
        setWindowShown(true);
    }

    public void startWindowPlayer(String path, String title) {
        openWindowPlayer(path, title);
    }

    public boolean isWindowShown() {
        return this.windowShown;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setWindowShown(boolean shown) {
        this.windowShown = shown;
    }

    public boolean isNotificationShown() {
        return this.notificationShown;
    }

    /**
     * Changes the landscape flag, reloads the screen size and clamps the overlay to the new
     * bounds.
     */
    public void switchOrientation(boolean isLandscape) {
        applyLandscape(isLandscape);
    }

    /**
     * Clears the playing flag, then saves the position and pauses the background player.
     */
    public void stopPlayback() {
        this.playing = false;
        saveAndPause();
    }
    public List<VideoItem> getPlaylist() {
        return playlist;
    }
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isPlaying() {
        return this.playing;
    }
    /**
     * Set by loadVideoList, setPlaylist and onStartCommand, and shared by every instance of the
     * service. currentIndex starts at 0.
     */
    public static List<VideoItem> playlist;
    public static int currentIndex;

    /**
     * Clamps the index to the last item; an empty list gives -1 and nothing plays. Needs playlist
     * to be non-null.
     */
    public void playCurrentIndex() {
        if (currentIndex >= playlist.size()) {
            currentIndex = playlist.size() - 1;
        }
        if (currentIndex != -1) {
            String videoPath = playlist.get(currentIndex).getPath();
            String name = playlist.get(currentIndex).getFileName();
            playFile(videoPath, name);
        }
    }

    public void setPlaylist(List<VideoItem> playlist) {
        MediaPlayService.playlist = playlist;
    }

    /**
     * Linear search that stops at the first item with this path. If nothing matches, or the list
     * is null or empty, the index stays 0.
     */
    public void selectIndexByPath(String historyPath) {
        currentIndex = 0;
        if (playlist != null && playlist.size() > 0) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getPath().equals(historyPath)) {
                    currentIndex = i;
                    return;
                }
            }
        }
    }

    /**
     * Queries every column of the external video store in its default sort order and builds one
     * VideoItem per row. getColumnIndexOrThrow throws if a column is absent. The duration is read
     * as an int and widened to long. A null cursor gives an empty list, which still replaces the
     * static playlist; currentIndex is not changed.
     */
    public List<VideoItem> loadVideoList() {
        List<VideoItem> result = new ArrayList<VideoItem>();
        Cursor cursor = this.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                        null, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String album = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                String artist = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String display_name = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                String mime_type = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                String path = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                long duration = cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolution = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                long size = cursor
                        .getLong(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                result.add(new VideoItem(id, title, album, artist, display_name,
                        mime_type, path,resolution,size,duration));
            }
            cursor.close();
        }
        playlist = result;
        return result;
    }

    /**
     * Resets the default window size every time. When an overlay exists, its position is saved to
     * historySeek before removal, and touchingZoom is cleared so the next window's touch listener
     * is not blocked. With no window open, only the size is reset.
     */
    public void closeWindow() {
        this.windowWidth = this.baseWidth;
        this.windowHeight = this.baseHeight;
        if (this.windowView != null) {
            this.historySeek = this.videoView.getCurrentPosition();
            this.windowManager.removeView(this.windowView);
            setWindowShown(false);
            this.videoView = null;
            this.windowView = null;
            this.touchingZoom = false;
        }
    }

    /**
     * Sets the action strings and the 210x160 dp base size, and builds the handler and listeners.
     * The no-argument Handler binds to the constructing thread's looper, which is the service's
     * main thread.
     */
    public MediaPlayService() {
        this.exitAction = "pi_exit";
        this.nextAction = "pi_next";
        this.playAction = "pi_play";
        this.baseHeight = 160;
        this.baseWidth = 210;
        this.touchConsumed = false;
        this.touchUpTime = 0;
        this.historySeek = 0;
        this.notificationShown = false;
        this.landscape = false;
        this.playing = false;
        this.touchingZoom = false;
        this.windowShown = false;
        this.lastMoveTime = 0;
        this.ready = false;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // 1 hides the controls but keeps the zoom handle, 2 reapplies the scale mode, 3
                // shows all controls and 4 hides all of them.
                switch (message.what) {
                    case 1:
                        setControlsHidden(true, false);
                        break;
                    case 2:
                        applyScaleMode(scaleMode);
                        break;
                    case 3:
                        setControlsHidden(false, false);
                        break;
                    case 4:
                        setControlsHidden(true, true);
                        break;
                }
                super.handleMessage(message);
            }
        };
        this.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        };
        this.preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The refresh is posted 50 ms ahead, so start() has run by the time the runnable
                // checks isPlaying.
                handler.postDelayed(progressRunnable, 50);
                mp.seekTo((int) prefs.getLong("historySeek", 0));
                mp.start();
            }
        };
        this.actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The exit action saves the position, pauses, removes the notification and clears
                // the playing flag. The next action advances, and the play action toggles.
                String action = intent.getAction();
                if (action.equals(exitAction)) {
                    saveAndPause();
                    setPlaying(false);
                } else if (action.equals(nextAction)) {
                    playNext();
                } else if (action.equals(playAction)) {
                    togglePlayback();
                }
            }
        };
        this.scaleMode = 2;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.actionReceiver);
        // The receiver is unregistered first, so notification buttons no longer reach it.
        // saveAndPause reads mediaPlayer, so it runs before the player is released.
        saveAndPause();
        closeWindow();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloads the video list on every start. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless start intents are pending.
        playlist = loadVideoList();
        return Service.START_NOT_STICKY;
    }
    /**
     * Background player, separate from the player inside the overlay's video view; playFile
     * creates it.
     */
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private String fileName;
    private String historyPath;
    /**
     * Overlay resume position in milliseconds.
     */
    private long historySeek;
    private boolean playing;
    private boolean notificationShown;
    private boolean landscape;
    /**
     * One of 0 to 3, as handled by applyScaleMode.
     */
    private int scaleMode;
    private Handler handler;
    private SharedPreferences prefs;
    private WindowManager windowManager;
    private WindowVideoView videoView;
    private View windowView;
    private ImageView fullscreenButton;
    private ImageView playButton;
    private ImageView zoomButton;
    private WindowManager.LayoutParams layoutParams;
    private TextView fileNameView;
    private RelativeLayout controlBar;
    private final String nextAction;
    private final String playAction;
    /**
     * Raw screen pixels shared by the window drag and the zoom handle.
     */
    private float touchX;
    private float touchY;
    private float lastTouchX;
    private float lastTouchY;
    private long touchDownTime;
    private long touchUpTime;
    private int screenWidth;
    private int screenHeight;
    private int baseHeight;
    private int baseWidth;
    /**
     * Default overlay size in dp. It also serves as the aspect ratio for resizing and clamping.
     */
    private int windowHeight;
    private int windowWidth;
    /**
     * While true, the window's touch listener ignores events.
     */
    private boolean touchingZoom;
    private boolean windowShown;
    private long lastMoveTime;
    private boolean ready;
    /**
     * Return value of both touch listeners, set during the gesture.
     */
    private boolean touchConsumed;
    private final String exitAction;
    private float density;

    /**
     * Attached by playFile to every new background player.
     */
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnPreparedListener preparedListener;

    private BroadcastReceiver actionReceiver;
}
