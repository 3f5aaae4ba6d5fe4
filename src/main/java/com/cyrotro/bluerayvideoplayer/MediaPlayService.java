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

public class MediaPlayService extends Service {

    private int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel for positive values. For example, at density
        // 2.75, 210 dp gives 577.5 + 0.5, which is 578 px. density must be loaded (initService)
        // before any window opens.
        return (int) (density * dp + 0.5);
    }

    public static Bitmap getVideoFrame(String str) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(str);
        Bitmap frame = mediaMetadataRetriever.getFrameAtTime();
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
        }
        return frame;
    }

    /**
     * The input is whole seconds. For 3725 the result is "01:02:05", and for 125 it is "02:05".
     * Hours are shown only when nonzero.
     */
    public static String formatTime(int currentPosition) {
        int totalMinutes = currentPosition / 60;
        int hours = totalMinutes / 60;
        int seconds = currentPosition % 60;
        int minutes = totalMinutes % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    private void handleDrag(MotionEvent event) {
        // Only the horizontal movement is used. resizeWindow derives the height from the width.
        touchX = event.getRawX();
        resizeWindow(layoutParams);
        // This is updated after the resize, so the next move measures from here.
        lastTouchX = event.getRawX();
    }

    private void updateWindowPosition(WindowManager.LayoutParams layoutParams) {
        if (windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            // This adds the delta since the last recorded touch. Callers must refresh lastTouchX/Y
            // afterwards, or the same offset is applied again.
            layoutParams.x += (int) (touchX - lastTouchX);
            layoutParams.y += (int) (touchY - lastTouchY);
            this.windowManager.updateViewLayout(this.windowView, layoutParams);
        }
    }

    private void showNotification(String pathString, String name, String durationIString) {
        this.notificationShown = true;
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_backplay);
        remoteViews.setImageViewBitmap(R.id.play_back_img, getVideoFrame(pathString));
        remoteViews.setTextViewText(R.id.tv_title, name);
        remoteViews.setTextViewText(R.id.tv_duration, durationIString);
        remoteViews.setImageViewResource(R.id.notify_play,
                this.mediaPlayer.isPlaying() ? R.drawable.mediacontroller_pause_on : R.drawable.mediacontroller_play_on);
        Intent playIntent = new Intent();
        playIntent.setAction(this.playAction);
        // All three broadcasts share request code 1. They stay separate PendingIntents because
        // their actions differ.
        remoteViews.setOnClickPendingIntent(R.id.notify_play, PendingIntent.getBroadcast(this, 1, playIntent, 0));
        Intent nextIntent = new Intent();
        nextIntent.setAction(this.nextAction);
        remoteViews.setOnClickPendingIntent(R.id.notify_next, PendingIntent.getBroadcast(this, 1, nextIntent, 0));
        Intent exitIntent = new Intent();
        exitIntent.setAction(this.exitAction);
        remoteViews.setOnClickPendingIntent(R.id.notify_exit, PendingIntent.getBroadcast(this, 1, exitIntent, 0));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, createPlayerIntent(pathString, name), 134217728));
        builder.setSmallIcon(R.drawable.icon_white);
        builder.setContent(remoteViews);
        // Notification id 21 must match the id cancelled in hideNotification.
        notificationManager.notify(21, builder.build());
    }

    /**
     * hide controls the bar and the play and fullscreen buttons. hideZoom controls only the zoom
     * button.
     */
    private void setControlsVisible(boolean hide, boolean hideZoom) {
        this.controlBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.fullscreenButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.playButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        this.zoomButton.setVisibility(hideZoom ? View.GONE : View.VISIBLE);
    }

    private void applyScaleMode(int mode) {
        if (this.videoView != null) {
            this.scaleMode = mode;
            int width = this.videoView.getVideoWidth();
            int height = this.videoView.getVideoHeight();
            int windowWidth;
            int windowHeight;
            // Mode 0 fits the video inside the area. Mode 1 fills the area without keeping the
            // ratio. Mode 2 uses the current window pixel size. Mode 3 keeps the ratio and lets
            // one side exceed the area. Any other mode changes nothing, although scaleMode is
            // still stored.
            switch (mode) {
                case 0:
                    // In landscape the status bar height is added to the width. In portrait the
                    // navigation bar height is added to the height.
                    if (this.landscape) {
                        windowWidth = dpToPx(this.windowWidth);
                        windowWidth += ScreenUtils.getStatusBarHeight(this);
                        windowHeight = dpToPx(this.windowHeight);
                        if (width > 0 && height > 0) {
                            // Comparing cross products avoids division. For a 578x440 px area and
                            // 1920x1080 video, 1920*440 > 578*1080, so the height becomes
                            // 578*1080/1920 = 325.
                            if (width * windowHeight > windowWidth * height) {
                                windowHeight = (windowWidth * height) / width;
                            } else if (width * windowHeight < windowWidth * height) {
                                windowWidth = (windowHeight * width) / height;
                            }
                        }
                        this.videoView.setVideoScale(windowWidth, windowHeight);
                        return;
                    }
                    windowWidth = dpToPx(this.windowWidth);
                    windowHeight = dpToPx(this.windowHeight) + ScreenUtils.getNavigationBarHeight(this);
                    if (width > 0 && height > 0) {
                        if (width * windowHeight > windowWidth * height) {
                            windowHeight = (windowWidth * height) / width;
                        } else if (width * windowHeight < windowWidth * height) {
                            windowWidth = (windowHeight * width) / height;
                        }
                    }
                    this.videoView.setVideoScale(windowWidth, windowHeight);
                    return;
                case 1:
                    if (this.landscape) {
                        this.videoView.setVideoScale(dpToPx(this.windowWidth) + ScreenUtils.getStatusBarHeight(this), dpToPx(this.windowHeight));
                        return;
                    } else {
                        this.videoView.setVideoScale(dpToPx(this.windowWidth), dpToPx(this.windowHeight) + ScreenUtils.getNavigationBarHeight(this));
                        return;
                    }
                case 2:
                    this.videoView.setVideoScale(this.layoutParams.width, this.layoutParams.height);
                    return;
                case 3:
                    if (this.landscape) {
                        windowWidth = dpToPx(this.windowWidth);
                        windowWidth += ScreenUtils.getStatusBarHeight(this);
                        windowHeight = this.windowHeight;
                        if (width > 0 && height > 0) {
                            // The comparisons are reversed from mode 0, so the side that is too
                            // short is grown instead of the long side being shrunk.
                            if (width * windowHeight < windowWidth * height) {
                                windowHeight = (windowWidth * height) / width;
                            } else if (width * windowHeight > windowWidth * height) {
                                windowWidth = (windowHeight * width) / height;
                            }
                        }
                        this.videoView.setVideoScale(windowWidth, windowHeight);
                        return;
                    }
                    windowWidth = dpToPx(this.windowWidth);
                    windowHeight = this.windowHeight + ScreenUtils.getNavigationBarHeight(this);
                    if (width > 0 && height > 0) {
                        if (width * windowHeight < windowWidth * height) {
                            windowHeight = (windowWidth * height) / width;
                        } else if (width * windowHeight > windowWidth * height) {
                            windowWidth = (windowHeight * width) / height;
                        }
                    }
                    this.videoView.setVideoScale(windowWidth, windowHeight);
                    return;
                default:
                    return;
            }
        }
    }

    private void resizeWindow(WindowManager.LayoutParams layoutParams) {
        if (this.windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            int w = layoutParams.width;
            // This records the size before the change is applied, so the video view sees the
            // previous pixel size.
            this.videoView.setDefaultSize(w, layoutParams.height);
            int maxWidth = getMaxWidth();
            int newWidth = (int) (w + (this.touchX - this.lastTouchX));
            // The new height keeps the windowWidth:windowHeight ratio while the drag sets the
            // width. For example, with 210:160 and a new width of 600 px, the height is
            // 160*600/210 = 457 px. A size that falls outside the bounds below is dropped
            // silently, and the window keeps its old size.
            int newHeight = (this.windowHeight * newWidth) / this.windowWidth;
            // The lower bound is the current default window size in pixels. The upper bound is the
            // screen width, and the screen height less the status bar.
            if (newHeight <= getMaxHeight() && newWidth <= maxWidth && newHeight >= dpToPx(this.windowHeight) && newWidth >= dpToPx(this.windowWidth)) {
                layoutParams.width = newWidth;
                layoutParams.height = newHeight;
                updateWindowLayout(layoutParams);
            }
        }
    }

    private Intent createPlayerIntent(String path, String name) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        long seek = this.mediaPlayer.getCurrentPosition();
        intent.putExtra("videoPath", this.videoPath);
        intent.putExtra("historySeek", seek);
        intent.putExtra("fileName", this.fileName);
        return intent;
    }

    private void updateWindowLayout(WindowManager.LayoutParams layoutParams) {
        this.windowManager.updateViewLayout(this.windowView, layoutParams);
        // Message 2 reapplies the scale mode 60 ms later, after the window manager has taken the
        // new size.
        this.handler.sendEmptyMessageDelayed(2, 60);
    }

    private void setupVideo(String videoUrl) {
        this.videoView = (WindowVideoView) this.windowView.findViewById(R.id.window_video);
        this.videoView.setMySizeChangeLinstener(
                new WindowVideoView.SizeChangeListener() {
                    @Override
                    public void onSizeChanged() {
                        if (MediaPlayService.this.windowView != null) {
                            MediaPlayService.this.layoutParams.gravity = Gravity.TOP;
                            int w = MediaPlayService.this.videoView.getVideoWidth();
                            int h = MediaPlayService.this.videoView.getVideoHeight();
                            // Fit the default window size to the video's aspect ratio
                            if (w > 0 && h > 0) {
                                if (MediaPlayService.this.baseHeight * w > MediaPlayService.this.baseWidth * h) {
                                    MediaPlayService.this.windowHeight = (MediaPlayService.this.baseWidth * h) / w;
                                    MediaPlayService.this.windowWidth = MediaPlayService.this.baseWidth;
                                } else if (MediaPlayService.this.baseHeight * w < MediaPlayService.this.baseWidth * h) {
                                    MediaPlayService.this.windowWidth = (MediaPlayService.this.baseHeight * w) / h;
                                    MediaPlayService.this.windowHeight = MediaPlayService.this.baseHeight;
                                }
                            }
                            MediaPlayService.this.videoView.setDefaultSize(MediaPlayService.this.windowWidth, MediaPlayService.this.windowHeight);
                            MediaPlayService.this.layoutParams.width = MediaPlayService.this.dpToPx(MediaPlayService.this.windowWidth);
                            MediaPlayService.this.layoutParams.height = MediaPlayService.this.dpToPx(MediaPlayService.this.windowHeight);
                            MediaPlayService.this.updateWindowLayout(MediaPlayService.this.layoutParams);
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
                        // Playback starts first and then seeks to the saved position. The long
                        // milliseconds value is narrowed to int.
                        mp.seekTo((int) MediaPlayService.this.historySeek);
                    }
                }
        );
        this.videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The seek is cleared so the next window open starts from the beginning.
                        MediaPlayService.this.historySeek = 0;
                        mp.stop();
                        MediaPlayService.this.closeWindow();
                    }
                }
        );
    }

    private void clampWindowSize(WindowManager.LayoutParams layoutParams) {
        if (this.windowView != null) {
            layoutParams.gravity = Gravity.TOP;
            int w = layoutParams.width;
            int h = layoutParams.height;
            int maxWidth = getMaxWidth();
            int maxHeight = getMaxHeight();
            // In portrait only the width is capped, and in landscape only the height. Otherwise
            // the height is recomputed from the width at the window ratio and capped at the
            // maximum height.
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
            // This applies the result through the same bounds check as a drag, using the current
            // touch delta.
            resizeWindow(layoutParams);
        }
    }

    private void restoreHistory(String videoPath) {
        // The "" default means a missing entry never matches, and the seek then starts at 0.
        this.historyPath = this.prefs.getString("historyPath", "");
        if (this.historyPath.equals(videoPath)) {
            this.historySeek = this.prefs.getLong("historySeek", 0);
            return;
        }
        this.historySeek = 0;
        Toast.makeText(this, "hitoryPosition:==" + this.historySeek, Toast.LENGTH_SHORT).show();
    }

    /**
     * Any earlier player is released before the new one is created. Playback starts in
     * preparedListener once the asynchronous prepare finishes.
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

    private void applyLandscape(boolean isLandscape) {
        this.landscape = isLandscape;
        loadScreenSize();
        clampWindowSize(this.layoutParams);
    }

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
                        if (MediaPlayService.this.videoView.isPlaying()) {
                            MediaPlayService.this.videoView.pause();
                            MediaPlayService.this.playButton.setImageResource(R.drawable.screen_stop);
                            return;
                        }
                        MediaPlayService.this.videoView.start();
                        MediaPlayService.this.playButton.setImageResource(R.drawable.screen_play);
                    }
                }
        );
        this.zoomButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // MotionEvent action 0 is down, 1 is up and 2 is move.
                        switch (event.getAction()) {
                            case 0:
                                MediaPlayService.this.touchingZoom = true;
                                // Pressing the zoom handle cancels any pending hide, and message 1
                                // hides everything but the zoom button while resizing.
                                if (MediaPlayService.this.handler.hasMessages(4)) {
                                    MediaPlayService.this.handler.removeMessages(4);
                                }
                                MediaPlayService.this.handler.sendEmptyMessage(1);
                                MediaPlayService.this.lastTouchX = event.getRawX();
                                MediaPlayService.this.touchConsumed = true;
                                break;
                            case 1:
                                MediaPlayService.this.touchingZoom = false;
                                MediaPlayService.this.touchX = event.getRawX();
                                MediaPlayService.this.resizeWindow(MediaPlayService.this.layoutParams);
                                // On release, the controls are shown again (message 3), and
                                // message 4 hides them all 3 seconds later.
                                MediaPlayService.this.handler.sendEmptyMessage(3);
                                MediaPlayService.this.handler.sendEmptyMessageDelayed(4, 3000);
                                break;
                            case 2:
                                // Throttle resizing while dragging the zoom handle
                                long current = Calendar.getInstance().getTimeInMillis();
                                if (current - MediaPlayService.this.lastMoveTime > 65) {
                                    MediaPlayService.this.lastMoveTime = current;
                                    MediaPlayService.this.handleDrag(event);
                                    break;
                                }
                                break;
                        }
                        // touchConsumed is set true on press, so the zoom handle keeps receiving
                        // the rest of the gesture.
                        return MediaPlayService.this.touchConsumed;
                    }
                }
        );
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaPlayService.this.videoView.stopPlayback();
                        MediaPlayService.this.closeWindow();
                    }
                }
        );
        this.fullscreenButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // closeWindow runs first because it stores the current position in
                        // historySeek, which is then passed to the activity.
                        MediaPlayService.this.closeWindow();
                        Intent intent = new Intent(MediaPlayService.this, VideoPlayerActivity.class);
                        intent.putExtra("videoPath", path);
                        intent.putExtra("historySeek", MediaPlayService.this.historySeek);
                        intent.putExtra("fileName", name);
                        // A service has no task of its own, so starting an activity from it needs
                        // NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MediaPlayService.this.startActivity(intent);
                    }
                }
        );
        this.windowView.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean z = false;
                        // Window drags are ignored while the zoom handle is held, so one gesture
                        // cannot both move and resize the window.
                        if (!MediaPlayService.this.touchingZoom) {
                            switch (event.getAction()) {
                                case 0:
                                    MediaPlayService.this.touchDownTime = System.currentTimeMillis();
                                    MediaPlayService.this.lastTouchX = event.getRawX();
                                    MediaPlayService.this.lastTouchY = event.getRawY();
                                    MediaPlayService.this.touchConsumed = true;
                                    break;
                                case 1:
                                    MediaPlayService.this.touchUpTime = System.currentTimeMillis();
                                    // A short tap toggles the controls; a longer press ends a drag
                                    if (((double) (MediaPlayService.this.touchUpTime - MediaPlayService.this.touchDownTime)) <= 100.0d) {
                                        MediaPlayService.this.touchConsumed = true;
                                        if (MediaPlayService.this.controlBar.getVisibility() == View.VISIBLE) {
                                            MediaPlayService.this.handler.sendEmptyMessage(4);
                                            break;
                                        }
                                        if (MediaPlayService.this.handler.hasMessages(4)) {
                                            MediaPlayService.this.handler.removeMessages(4);
                                        }
                                        MediaPlayService.this.handler.sendEmptyMessage(3);
                                        MediaPlayService.this.handler.sendEmptyMessageDelayed(4, 3000);
                                        break;
                                    }
                                    // After a drag, false is returned so the release is not
                                    // treated as consumed.
                                    MediaPlayService.this.touchConsumed = false;
                                    MediaPlayService.this.touchX = event.getRawX();
                                    MediaPlayService.this.touchY = event.getRawY();
                                    MediaPlayService.this.updateWindowPosition(MediaPlayService.this.layoutParams);
                                    break;
                                case 2:
                                    MediaPlayService.this.touchX = event.getRawX();
                                    MediaPlayService.this.touchY = event.getRawY();
                                    // Moves are applied as the delta from the previous event, so
                                    // the last position must be updated after each move.
                                    MediaPlayService.this.updateWindowPosition(MediaPlayService.this.layoutParams);
                                    MediaPlayService.this.lastTouchX = event.getRawX();
                                    MediaPlayService.this.lastTouchY = event.getRawY();
                                    break;
                            }
                            z = MediaPlayService.this.touchConsumed;
                        }
                        return z;
                    }
                }
        );
    }

    private void hideNotification() {
        this.notificationShown = false;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(21);
    }

    private void playNext() {
        if (this.playlist != null) {
            this.currentIndex++;
            // Past the last item, the index is held at the last entry, playback stops, the
            // "unbindService" broadcast is sent and the notification is removed.
            if (this.currentIndex >= this.playlist.size()) {
                this.currentIndex = this.playlist.size() - 1;
                this.mediaPlayer.stop();
                setPlaying(false);
                sendBroadcast(new Intent().setAction("unbindService"));
                this.handler.removeCallbacks(this.progressRunnable);
                hideNotification();
                return;
            }
            String path = this.playlist.get(this.currentIndex).getPath();
            String name = this.playlist.get(this.currentIndex).getFileName();
            // The stored seek is reset before playFile, because preparedListener seeks to the
            // stored value.
            this.prefs.edit().putLong("historySeek", 0).commit();
            playFile(path, name);
            return;
        }
        // With no playlist, the position is saved and playback stops. The runnable posted next
        // runs once and, since nothing is playing, does not repost.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("historySeek", (long) this.mediaPlayer.getCurrentPosition());
        editor.commit();
        this.mediaPlayer.stop();
        this.handler.postDelayed(this.progressRunnable, 100);
    }

    private void togglePlayback() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                return;
            }
            this.mediaPlayer.start();
            // This restarts notification updates, which stopped rescheduling while paused.
            this.handler.postDelayed(this.progressRunnable, 100);
        }
    }

    private void saveAndPause() {
        // Callbacks are removed before the notification is hidden, so a pending run cannot show it
        // again.
        this.handler.removeCallbacks(this.progressRunnable);
        hideNotification();
        if (this.mediaPlayer != null) {
            // This assumes playlist is non-null whenever a player exists. With an empty playlist
            // the index becomes -1, and then neither the position nor the path is committed.
            if (this.currentIndex >= this.playlist.size()) {
                this.currentIndex = this.playlist.size() - 1;
            }
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putLong("historySeek", (long) this.mediaPlayer.getCurrentPosition());
            if (this.currentIndex != -1) {
                editor.putString("historyPath", this.playlist.get(this.currentIndex).getPath());
                editor.putString("fileName", this.playlist.get(this.currentIndex).getFileName());
                editor.commit();
            }
            this.mediaPlayer.pause();
        }
    }

    private void createLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.format = 1;
        this.layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Not focusable, so key input keeps going to the app underneath the overlay.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // From API 23 the system alert type is used, which needs the overlay permission. Older
        // releases use the toast type.
        if (Build.VERSION.SDK_INT >= 23) {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // The window opens at the base size in dp, converted to pixels.
        this.layoutParams.width = dpToPx(this.baseWidth);
        this.layoutParams.height = dpToPx(this.baseHeight);
    }

    private int getMaxWidth() {
        return this.screenWidth;
    }

    private int getMaxHeight() {
        // The status bar is subtracted so the window cannot grow under it.
        return this.screenHeight - ScreenUtils.getStatusBarHeight(this);
    }

    private void initService() {
        this.prefs = getSharedPreferences("video_player", Context.MODE_PRIVATE);
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        loadScreenSize();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.playAction);
        intentFilter.addAction(this.nextAction);
        intentFilter.addAction(this.exitAction);
        // This receiver handles the notification buttons and is unregistered in onDestroy.
        registerReceiver(this.actionReceiver, intentFilter);
        this.density = ScreenUtils.getDensity(this);
    }

    private void loadScreenSize() {
        this.screenWidth = ScreenUtils.getScreenWidth(this);
        this.screenHeight = ScreenUtils.getScreenHeight(this);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // getCurrentPosition is in milliseconds, and formatTime expects whole seconds.
            showNotification(videoPath, fileName, formatTime(mediaPlayer.getCurrentPosition()/1000));
            // The runnable reposts itself only while playing. After a pause, whoever resumes
            // playback has to post it again, as togglePlayback and playNext do.
            if (mediaPlayer.isPlaying())
                handler.postDelayed(progressRunnable, 50);
        }
    };

    /**
     * The binder hands back this same service instance for in-process binding.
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

    public void openWindowPlayer(String path, String title) {
        // Order matters here. Any existing overlay is removed first, so only one window exists.
        // restoreHistory sets historySeek before setupVideo's prepared listener can read it. The
        // view must be inflated before the setup calls look up children in it. addView comes last,
        // after the layout params exist.
        closeWindow();
        restoreHistory(path);
        this.windowView = LayoutInflater.from(MediaPlayService.this).inflate(R.layout.window_player, null);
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

    public void setPlaying(boolean z) {
        this.playing = z;
    }

    public void setWindowShown(boolean shown) {
        this.windowShown = shown;
    }

    public boolean isNotificationShown() {
        return this.notificationShown;
    }

    public void switchOrientation(boolean isLandscape) {
        applyLandscape(isLandscape);
    }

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
     * These fields are static, so every instance shares the playlist and index, including through
     * setPlaylist and loadVideoList.
     */
    public static List<VideoItem> playlist;
    public static int currentIndex;

    public void playCurrentIndex() {
        // An index past the end is clamped to the last item. With an empty list it becomes -1, and
        // nothing plays.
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
        this.playlist = playlist;
    }

    public void selectIndexByPath(String historyPath) {
        // The index falls back to 0 when the path is not found or the list is empty.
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
     * The full MediaStore video list replaces the shared playlist. A null cursor yields an empty
     * list.
     */
    public List<VideoItem> loadVideoList() {
        List<VideoItem> result = new ArrayList<VideoItem>();
        Cursor localCursor = this.getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                        null, MediaStore.Video.Media.DEFAULT_SORT_ORDER);
        if (localCursor != null) {
            while (localCursor.moveToNext()) {
                int id = localCursor
                        .getInt(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String album = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                String artist = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String display_name = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                String mime_type = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                String path = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // Duration is read as an int and widened to long.
                long duration = localCursor
                        .getInt(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                String resolution = localCursor
                        .getString(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                long size = localCursor
                        .getLong(localCursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                result.add(new VideoItem(id, title, album, artist, display_name,
                        mime_type, path,resolution,size,duration));
            }
            localCursor.close();
        }
        this.playlist = result;
        return result;
    }

    public void closeWindow() {
        // The default size is reset to the base even when no window is open.
        this.windowWidth = this.baseWidth;
        this.windowHeight = this.baseHeight;
        if (this.windowView != null) {
            // The position is captured before the views are released. The fullscreen button relies
            // on this for the historySeek it passes on.
            this.historySeek = (long) this.videoView.getCurrentPosition();
            this.windowManager.removeView(this.windowView);
            setWindowShown(false);
            this.videoView = null;
            this.windowView = null;
            this.touchingZoom = false;
        }
    }

    /**
     * The base window size is 210x160 dp, and the default scale mode 2 follows the window pixel
     * size.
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
                // Message 1 hides the controls but keeps zoom. Message 2 reapplies scaling.
                // Message 3 shows all controls. Message 4 hides all of them.
                switch (message.what) {
                    case 1:
                        MediaPlayService.this.setControlsVisible(true, false);
                        break;
                    case 2:
                        MediaPlayService.this.applyScaleMode(MediaPlayService.this.scaleMode);
                        break;
                    case 3:
                        MediaPlayService.this.setControlsVisible(false, false);
                        break;
                    case 4:
                        MediaPlayService.this.setControlsVisible(true, true);
                        break;
                }
                super.handleMessage(message);
            }
        };
        this.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MediaPlayService.this.playNext();
            }
        };
        this.preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The notification updates start 50 ms after prepare. The seek uses the stored
                // position, which playNext zeroes for a new item.
                MediaPlayService.this.handler.postDelayed(MediaPlayService.this.progressRunnable, 50);
                mp.seekTo((int) MediaPlayService.this.prefs.getLong("historySeek", 0));
                mp.start();
            }
        };
        this.actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(MediaPlayService.this.exitAction)) {
                    MediaPlayService.this.saveAndPause();
                    MediaPlayService.this.setPlaying(false);
                } else if (action.equals(MediaPlayService.this.nextAction)) {
                    MediaPlayService.this.playNext();
                } else if (action.equals(MediaPlayService.this.playAction)) {
                    MediaPlayService.this.togglePlayback();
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
        // The position is saved before the player is released, since saveAndPause reads it from
        // the player.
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
        this.playlist = loadVideoList();
        // The list is reloaded on every start. NOT_STICKY means the system does not recreate the
        // service after killing it.
        return Service.START_NOT_STICKY;
    }
    private MediaPlayer mediaPlayer;
    private String videoPath;
    private String fileName;
    private String historyPath;
    private long historySeek;
    private boolean playing;
    private boolean notificationShown;
    private boolean landscape;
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
    private int windowHeight;
    private int windowWidth;
    private boolean touchingZoom;
    private boolean windowShown;
    private long lastMoveTime;
    private boolean ready;
    private boolean touchConsumed;
    private final String exitAction;
    private float density;

    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnPreparedListener preparedListener;

    private BroadcastReceiver actionReceiver;
}
