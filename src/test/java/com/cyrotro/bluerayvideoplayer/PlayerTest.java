/*
 * Tests VideoPlayerActivity through static state shared with EffectsTest. launch builds a Host
 * with a.mp4 and b.mp4 and catches each new media player's shadow in mp. play calls
 * MainActivity.playVideo(a) and builds the player from the given intent into v. Every test must
 * call open or launch first, because these statics outlive each test. The touch helpers feed
 * MotionEvents straight to the activity's onTouchEvent. Host.idle advances the looper, so
 * positions, timers and hidden controls can be checked.
 */
package com.cyrotro.bluerayvideoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.cyrotro.bluerayvideoplayer.views.VideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player (jobs 11 and 12), opened as a tap on the Videos page opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    static ShadowMediaPlayer mp;
    static Host h;
    static VideoPlayerActivity v;
    static String a, b;

    /** The app started with a.mp4 (3,725,000 ms) and b.mp4 (5 s), and the player opened on a. */
    static void open(long seek) {
        launch();
        play(new Intent().putExtra("videoPath", a).putExtra("fileName", "a.mp4").putExtra("historySeek", seek));
    }

    static void launch() {
        h = new Host();
        a = h.addVideo("Movies", "a.mp4", 1000, 3_725_000, "1920x1080");
        b = h.addVideo("Movies", "b.mp4", 1000, 5_000, "1920x1080");
        h.start();
        // The listener fires for every MediaPlayer created after this point, so mp holds the
        // shadow of the most recently created one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
    }

    static void play(Intent intent) {
        // playVideo(a) runs on MainActivity before the player is built, whichever path the intent
        // names.
        h.main.get().playVideo(a);
        v = Robolectric.buildActivity(VideoPlayerActivity.class,
                intent.setClass(h.app, VideoPlayerActivity.class)).setup().get();
        // Fires the surface callbacks a window would send, at 0x0; the 100 ms idle then runs what
        // they post.
        Host.fireSurface(v.findViewById(R.id.vv), 0, 0);
        Host.idle(100);
    }

    static String text(int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int pos() {
        return ((VideoView) v.findViewById(R.id.vv)).getCurrentPosition();
    }

    static void click(int id) {
        v.findViewById(id).performClick();
        Host.idle(100);
    }

    static int icon(int id) {
        // Returns the resource id that the ImageView's drawable was created from, so icon checks
        // compare resource ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks what leaving the player stores: the path, the name and a position within 200 ms. It
     * also checks that the player starts MainActivity and is finishing.
     */
    static void saved(String path, String name, long seek) {
        SharedPreferences p = v.prefs;
        assertEquals(path, p.getString("historyPath", ""));
        assertEquals(name, p.getString("fileName", ""));
        assertEquals(seek, p.getLong("historySeek", 0), 200);
        assertEquals(MainActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        assertTrue(v.isFinishing());
    }

    @Test
    public void playsFromGivenPositionSeeksAndBackSaves() {
        // Starting at 60,000 ms and idling 1 s puts playback near 61,000 ms, shown as 01:01.
        open(60_000);
        Host.idle(1000);
        assertEquals("a.mp4", text(R.id.mediacontroller_file_name));
        assertEquals("01:02:05", text(R.id.duration));
        assertEquals("01:01", text(R.id.has_played));
        SeekBar bar = v.findViewById(R.id.seekbar);
        assertEquals(61_000, bar.getProgress(), 200);
        // Setting progress alone does not seek, so onStopTrackingTouch is called as a finished
        // drag would call it. Another 1.5 s of play then gives about 1,801,500 ms, shown as 30:01.
        bar.setProgress(1_800_000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.idle(1500);
        assertEquals("30:01", text(R.id.has_played));
        assertEquals(1_801_500, bar.getProgress(), 300);
        click(R.id.back);
        saved(a, "a.mp4", 1_801_500);
    }

    @Test
    public void playPauseNextPreviousAndEnd() {
        open(0);
        VideoView vv = v.findViewById(R.id.vv);
        click(R.id.button3);
        assertFalse(vv.isPlaying());
        assertEquals(R.drawable.control_play_selector, icon(R.id.button3));
        click(R.id.button3);
        assertTrue(vv.isPlaying());
        assertEquals(R.drawable.control_pause_selector, icon(R.id.button3));
        // button2 moves to the next video: from a to b, then from b back to a, so the playlist
        // wraps.
        click(R.id.button2);
        assertEquals("b.mp4", text(R.id.mediacontroller_file_name));
        click(R.id.button2);
        assertEquals("a.mp4", text(R.id.mediacontroller_file_name));
        // pre_btn from a wraps back to b.
        click(R.id.pre_btn);
        assertEquals("b.mp4", text(R.id.mediacontroller_file_name));
        assertEquals(Uri.parse(b), vv.getVideoURI());
        assertTrue(vv.isPlaying());
        // b lasts 5 s, so 5 s of idle plays it to its end. The end must save b at about 5,000 ms
        // and return to MainActivity.
        Host.idle(5000);
        saved(b, "b.mp4", 5_000);
    }

    @Test
    public void playsViewIntentData() {
        launch();
        // An ACTION_VIEW intent carries the path as its data instead of a videoPath extra.
        play(new Intent(Intent.ACTION_VIEW, Uri.parse(b)));
        assertTrue(((VideoView) v.findViewById(R.id.vv)).isPlaying());
        assertEquals("00:05", text(R.id.duration));
    }

    @Test
    public void unplayableFileShowsErrorDialog() {
        launch();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3_725_000, 0);
        // The player raises error 1 at 100 ms. The test expects an error dialog whose positive
        // button finishes the player.
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, Uri.parse(a)), info);
        play(new Intent().putExtra("videoPath", a));
        Host.idle(200);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.errortitle), shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(v.isFinishing());
        // A path with no media info must also fail, and must open a new dialog rather than leave
        // the old one as the latest.
        play(new Intent().putExtra("videoPath", a + ".missing"));
        assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(v.getString(R.string.errortitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void scaleRotateLockAndMute() {
        open(0);
        for (int mode : new int[] { R.string.stretch_to_screen, R.string.original_screen, R.string.crop_screen, R.string.fit_to_screen }) {
            click(R.id.button1);
            assertEquals(v.getString(mode), ShadowToast.getTextOfLatestToast());
        }
        Host.idle(10_000);
        int at = pos();
        click(R.id.rotate_btn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, v.getRequestedOrientation());
        // After the rotation, the 100 ms idle inside click must move the position about 100 ms on,
        // within 50 ms.
        assertEquals(at + 100, pos(), 50);
        click(R.id.lock_btn);
        View controls = v.findViewById(R.id.video_control_layout), lock = v.findViewById(R.id.lock_btn);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(v.findViewById(R.id.seekbar).isEnabled());
        // While locked, the lock button must hide within 1.5 s, and a back key release must show
        // it again.
        Host.idle(1500);
        assertEquals(View.GONE, lock.getVisibility());
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, lock.getVisibility());
        click(R.id.lock_btn);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(v.findViewById(R.id.seekbar).isEnabled());
        click(R.id.volum_btn);
        // Mute sets both channel volumes to 0; unmute sets each back to 1, for a sum of 2.
        assertEquals(0f, mp.getLeftVolume() + mp.getRightVolume(), 0);
        click(R.id.volum_btn);
        assertEquals(2f, mp.getLeftVolume() + mp.getRightVolume(), 0);
    }

    /**
     * Sends a down at (x, y), then a move for each x, y pair in to. The first move is timed 10 ms
     * after the down and each later one 20 ms after the one before. An odd count in to reads past
     * the array.
     */
    static void drag(float x, float y, float... to) {
        long t = android.os.SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < to.length; i += 2) {
            v.onTouchEvent(MotionEvent.obtain(t, t + 10 * i + 10, MotionEvent.ACTION_MOVE, to[i], to[i + 1], 0));
        }
    }

    static void up(float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The 400 ms idle after each lift lets delayed tap handling run before the next check.
        Host.idle(400);
    }

    @Test
    public void gesturesAndTaps() {
        open(0);
        AudioManager audio = (AudioManager) v.getSystemService(android.content.Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // An upward drag of 200 px on the right, at x 250, must raise the music stream above 2.
        // The same drag on the left, at x 50, must raise the screen brightness above 0.5.
        drag(250, 400, 250, 300, 250, 200);
        up(250, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
        drag(50, 400, 50, 300, 50, 200);
        up(50, 200);
        assertTrue(v.getWindow().getAttributes().screenBrightness > 0.5f);
        Host.idle(10_000);
        int at = pos();
        // A rightward drag of 160 px must seek 50 s forward: the overlay shows +00:50 and a target
        // of 01:00 from about 00:10. After the lift, the 400 ms idle adds to give about 50,400 ms
        // past the start point.
        drag(50, 200, 150, 200, 210, 200);
        assertEquals("01:00", text(R.id.seedtime));
        assertEquals("[+00:50]", text(R.id.addtime));
        up(210, 200);
        assertEquals(at + 50_400, pos(), 100);
        View controls = v.findViewById(R.id.video_control_layout);
        assertEquals(View.GONE, controls.getVisibility());
        // Taps with no move toggle the controls: shown, then hidden. The third tap's effect must
        // be gone again once 3 s pass.
        drag(100, 100);
        up(100, 100);
        assertEquals(View.VISIBLE, controls.getVisibility());
        drag(100, 100);
        up(100, 100);
        assertEquals(View.GONE, controls.getVisibility());
        drag(100, 100);
        up(100, 100);
        Host.idle(3000);
        assertEquals(View.GONE, controls.getVisibility());
    }
}
