/*
 * Keeps static state shared by every screen: the bound service, the interstitial and the activity
 * that last called bindToService. Each screen binds in its own lifecycle and keeps the returned
 * handle to unbind later. The calls that need the service do nothing until a connection has
 * delivered it. showBeforePlaying needs bindToService to have run first, since it uses the
 * interstitial created there.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyrotro.bluerayvideoplayer.MediaPlayService;
import com.cyrotro.bluerayvideoplayer.VideoPlayerActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The screens' link to MediaPlayService (binding, background play, the window player) and the
 * interstitial ad shown before a video.
 */
public class InterstitialAds {
    private static MediaPlayService service;
    private static InterstitialAd interstitial;
    /**
     * The last activity to bind; after an ad, the player opens from this activity.
     */
    private static Activity activity;
    /**
     * True from showBeforePlaying until the ad closes or cancel is called.
     */
    private static boolean active;
    private static boolean backgroundPlay;
    private static boolean windowMode;

    /** A binding: the context that holds it and its connection. */
    public static class AdHandle {
        final Context context;
        final ServiceConnection connection;

        AdHandle(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /**
     * Starts MediaPlayService, whose start loads the playlist, unless a screen has it already (a
     * second start would replace the playlist a tap has set), then binds to it and tells the caller.
     */
    public static AdHandle bindToService(Activity caller, final ServiceConnection callback) {
        activity = caller;
        // Each bind replaces the interstitial, so the ad belongs to the newest screen.
        interstitial = new InterstitialAd(caller);
        interstitial.loadAd(new AdRequest.Builder().build());
        Intent intent = new Intent(caller, MediaPlayService.class);
        // service is non-null only between a connection and its disconnect, so this checks whether
        // a screen is already bound.
        if (service == null) {
            caller.startService(intent);
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast holds only for an in-process bind to MediaPlayService, whose binder is
                // its LocalBinder.
                service = ((MediaPlayService.LocalBinder) binder).getService();
                // The shared field is set before the caller's callback runs, so the callback can
                // already use the static calls.
                callback.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect, so the calls below do nothing instead of using a service
                // that is gone.
                service = null;
                callback.onServiceDisconnected(name);
            }
        };
        caller.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return new AdHandle(caller, connection);
    }

    public static void unbindFromService(AdHandle handle) {
        // Unbinding must use the same context and connection that bound, which is why the handle
        // keeps both.
        handle.context.unbindService(handle.connection);
    }

    public static void setLandscape(boolean landscape) {
        if (service != null) {
            service.switchOrientation(landscape);
        }
    }

    public static void setBackgroundPlay(boolean on) {
        backgroundPlay = on;
    }

    public static boolean isBackgroundPlay() {
        return backgroundPlay;
    }

    /** Plays the last saved video in the service from its saved position, with the notification. */
    public static void startBackgroundPlay() {
        if (service != null) {
            // The path comes from the same "video_player" file that the video list reads its
            // history path from.
            service.selectIndexByPath(service.getSharedPreferences("video_player", Context.MODE_PRIVATE)
                    .getString("historyPath", ""));
            service.playCurrentIndex();
        }
    }

    public static void stopBackgroundPlay() {
        if (service != null) {
            service.stopPlayback();
        }
    }

    public static void setWindowMode(boolean on) {
        windowMode = on;
    }

    public static void playInWindow(String path, String name) {
        if (service != null) {
            service.startWindowPlayer(path, name);
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static void cancel() {
        active = false;
    }

    public static boolean isLoaded() {
        // False before any bindToService, when no interstitial exists yet.
        return interstitial != null && interstitial.isLoaded();
    }

    /** Shows the interstitial, then opens the player for the video once it closes. */
    public static void showBeforePlaying(final String url, final String title) {
        active = true;
        // Setting the listener replaces any earlier one on this interstitial, so only the latest
        // video opens when the ad closes.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                active = false;
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("videoPath", url);
                intent.putExtra("fileName", title);
                // This intent carries no historySeek, unlike a tap in the video list.
                activity.startActivity(intent);
            }
        });
        interstitial.show();
    }
}
