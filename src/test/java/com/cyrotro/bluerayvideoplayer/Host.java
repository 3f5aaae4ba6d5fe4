/*
 * Builds the device side that the app expects under Robolectric and drives its start in launch
 * order. The constructor clears the static fields and registers the media store provider, and
 * addVideo writes the files and store rows. start must come after those calls. registerService
 * makes bindService reach MediaPlayService, and startFromSplash runs SplashScreen and then the
 * MainActivity it starts. answerPermission grants storage and runs the service starts the app
 * asked for. The controllers are public so tests can reach the activities and the service
 * afterwards.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import mediastore.MediaStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The host's part of running the app under Robolectric: the media store stand-in with sample
 * videos, the storage permission as the user grants it, the service binding and start, and the
 * surfaces. The app's own code does the rest.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until registerService runs; runStartedServices skips every start while it is null.
     */
    public ServiceController<MediaPlayService> service;
    public ActivityController<SplashScreen> splash;
    /**
     * Set by startFromSplash; answerPermission and start both need it.
     */
    public ActivityController<MainActivity> main;

    public Host() {
        // Runs before the provider is set up and before any app class is started, so each Host
        // begins with the statics of a new process.
        resetStatics();
        // Registers MediaStoreProvider under the authority media, the authority of MediaStore's
        // URIs, so the app's queries reach the sample rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * A new process: Robolectric keeps the app's classes, and so their static fields, from one
     * test to the next; a real start has them fresh.
     */
    private static void resetStatics() {
        set(MainActivity.class, "mediaBinding", null);
        set(MainActivity.class, "pagerAdapter", null);
        set(MainActivity.class, "isWebVideo", false);
        set(MainActivity.class, "isLandscape", false);
        set(VideoPlayerActivity.class, "mediaBinding", null);
        set(VideoPlayerActivity.class, "paused", false);
        set(VideoPlayerActivity.class, "defaultRotate", true);
        set(VideoPlayerActivity.class, "currentPresetName", "");
        set(MediaPlayService.class, "playlist", null);
        set(MediaPlayService.class, "currentIndex", 0);
        set(unnamed.InterstitialAds.class, "service", null);
        set(unnamed.InterstitialAds.class, "backgroundPlay", false);
        set(unnamed.InterstitialAds.class, "windowMode", false);
    }

    /**
     * Sets a static field, private or not, by reflection. A missing field becomes
     * IllegalStateException, so renaming any field listed above fails every test when its Host is
     * built.
     */
    private static void set(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A sample video: a file on disk, its media store row, and media info so that it plays. */
    public String addVideo(String folder, String name, int sizeBytes, int durationMs, String resolution) {
        try {
            // The folder becomes the file's parent directory, which the Folders page groups by.
            File dir = new File(Environment.getExternalStorageDirectory(), folder);
            dir.mkdirs();
            File file = new File(dir, name);
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength makes a file of exactly sizeBytes without writing content, so the size
                // on disk matches the SIZE column.
                out.setLength(sizeBytes);
            }
            ContentValues row = new ContentValues();
            // The title is the name without its last extension: a.mp4 gives a, a.b.mp4 gives a.b,
            // and a name with no dot stays whole.
            row.put(MediaStore.Video.Media.TITLE, name.replaceAll("\\.[^.]*$", ""));
            row.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            row.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            row.put(MediaStore.Video.Media.DATA, file.getPath());
            row.put(MediaStore.Video.Media.DURATION, durationMs);
            row.put(MediaStore.Video.Media.RESOLUTION, resolution);
            row.put(MediaStore.Video.Media.SIZE, sizeBytes);
            app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
            playable(file.getPath(), durationMs);
            return file.getPath();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Media info for a path as the app opens it (a URI parsed from the path). */
    public void playable(String path, int durationMs) {
        // MediaInfo(durationMs, 0) gives the playback length and a preparation delay of 0 ms. The
        // key is built the same way the app opens the file, so the lookup matches.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Creates MediaPlayService and lets bindService reach it, as the system would. */
    public MediaPlayService registerService() {
        // create() runs onCreate. The binder from onBind is then handed to every bindService for
        // this component, so the app binds to this same service instance.
        service = Robolectric.buildService(MediaPlayService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayService.class), service.get().onBind(new Intent()));
        return service.get();
    }

    /** Runs onStartCommand for each start of MediaPlayService that the app asked for. */
    public void runStartedServices() {
        Intent intent;
        // Drains Robolectric's queue of started services. Starts for other components are taken
        // off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && MediaPlayService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every start is delivered with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs everything due by then, so delayed
        // posts within that window fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** SplashScreen, then after 2 s the MainActivity it opens. */
    public MainActivity startFromSplash() {
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Two seconds of looper time let SplashScreen start MainActivity. Robolectric only records
        // that start, so the recorded intent is built into a real activity here.
        idle(2000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        return main.get();
    }

    /** The user's answer to MainActivity's storage permission request, when it asked. */
    public void answerPermission(boolean grant) {
        MainActivity activity = main.get();
        // The request is null when MainActivity never asked. Then only the idles and the service
        // starts run.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            if (grant) {
                // Granting before the callback means any later permission check also sees the
                // permission as granted.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle(100);
        // Service starts that the app made in response run between the idles, so the work they
        // post lands before this method returns.
        runStartedServices();
        idle(100);
    }

    /** The whole start: the service, SplashScreen, MainActivity with the permission granted. */
    public MainActivity start() {
        registerService();
        startFromSplash();
        answerPermission(true);
        return main.get();
    }

    /** Creates and sizes a SurfaceView's surface, as the window system would. */
    public static void fireSurface(SurfaceView view, int width, int height) {
        // Every registered callback is told the surface was created and then changed, in that
        // order. A size of 0x0 is accepted, as PlayerTest uses it.
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }
}
