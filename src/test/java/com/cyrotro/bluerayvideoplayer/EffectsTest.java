/*
 * Drives VideoPlayerActivity's sound effects panel through PlayerTest's static helpers and its
 * shared v and mp, so open or play must run before any helper here. The first test sets each
 * control and checks the VideoView's effect levels and the channel volumes. It then tears down the
 * surface and plays again, to check that every control shows its stored value. The second test
 * feeds touches straight to a lone ArcProgressBar and records each percent it reports.
 */
package com.cyrotro.bluerayvideoplayer;

import static com.cyrotro.bluerayvideoplayer.PlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.PresetReverb;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import com.cyrotro.bluerayvideoplayer.views.ArcProgressBar;
import com.cyrotro.bluerayvideoplayer.views.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/** The sound effects panel (job 13) and its knobs. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * Every control that the panel's on/off button enables and disables together; effects() checks
     * the whole set.
     */
    static final int[] CONTROLS = { R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5, R.id.barVulume,
            R.id.panseekBar, R.id.arc_bass_view, R.id.arc_3d_view, R.id.presetreverb, R.id.preset };

    static void touch(View knob, int action, double x, double y) {
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** Drags the knob to where the percent lies on its arc. */
    static void turn(int id, int percent) {
        View knob = v.findViewById(id);
        // The arc starts at 135 degrees and spans 270, so a percent maps to 135 + 2.7 * percent
        // degrees; for example, 35 gives 229.5 degrees. The touch lands 30 px from the knob's
        // centre along that angle, and screen y grows downward.
        double angle = Math.toRadians(135 + 2.7 * percent);
        touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() / 2 + 30 * Math.cos(angle), knob.getHeight() / 2 + 30 * Math.sin(angle));
    }

    static SeekBar bar(int id) {
        return v.findViewById(id);
    }

    /**
     * Asserts that every control in CONTROLS has the given enabled state.
     */
    static void effects(boolean on) {
        for (int id : CONTROLS) {
            assertEquals(on, v.findViewById(id).isEnabled());
        }
    }

    @Test
    public void panelSetsEffectsThatComeBack() {
        open(0);
        click(R.id.effect_button);
        assertEquals(View.VISIBLE, v.findViewById(R.id.sound_effect_layout).getVisibility());
        effects(true);
        View onOff = v.findViewById(R.id.sound_effect_layout).findViewById(R.id.effect_button);
        onOff.performClick();
        effects(false);
        onOff.performClick();
        effects(true);
        VideoView vv = v.findViewById(R.id.vv);
        // Progress 2000 on bar2 is expected to set equalizer band index 1 to level 500.
        bar(R.id.bar2).setProgress(2000);
        assertEquals(500, vv.getBandLevel(1));
        turn(R.id.arc_bass_view, 35);
        assertEquals("35%", text(R.id.bass_value_tv));
        assertEquals(350, vv.getBassLevel());
        turn(R.id.arc_3d_view, 60);
        assertEquals("60%", text(R.id.the_3d_value_tv));
        assertEquals(600, vv.getVirtualizerLevel());
        bar(R.id.barVulume).setProgress(80);
        bar(R.id.panseekBar).setProgress(30);
        // With volume 80 and pan 30, the expected gains are sqrt(0.91) * 0.8 ≈ 0.763 for the left
        // channel and sqrt(0.51) * 0.8 ≈ 0.571 for the right, within 1e-4.
        assertEquals(Math.sqrt(0.91) * 0.8, mp.getLeftVolume(), 1e-4);
        assertEquals(Math.sqrt(0.51) * 0.8, mp.getRightVolume(), 1e-4);
        click(R.id.presetreverb);
        // Picks the third entry of the reverb dialog. Its label must be the third string of
        // preset_valune, and its level PRESET_MEDIUMROOM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        String room = v.getResources().getStringArray(R.array.preset_valune)[2];
        assertEquals(room, text(R.id.presetreverb));
        assertEquals(PresetReverb.PRESET_MEDIUMROOM, vv.getReverbLevel());
        // Reads the private presetReverb field by reflection, so renaming that field breaks this
        // check.
        assertTrue(((PresetReverb) ReflectionHelpers.getField(vv, "presetReverb")).getEnabled());

        // Ends the first player's surface before a second VideoPlayerActivity is built. The checks
        // that follow then need every setting to come back on the new screen.
        FakeSurfaceHolder surface = shadowOf(vv).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        play(new Intent().putExtra("videoPath", a));
        click(R.id.effect_button);
        effects(true);
        assertEquals(2000, bar(R.id.bar2).getProgress());
        assertEquals("35%", text(R.id.bass_value_tv));
        assertEquals("60%", text(R.id.the_3d_value_tv));
        assertEquals(80, bar(R.id.barVulume).getProgress());
        assertEquals(30, bar(R.id.panseekBar).getProgress());
        assertEquals(room, text(R.id.presetreverb));
    }

    @Test
    public void knobFollowsDragRoundItsArc() {
        // The knob is built with no attributes and laid out by hand to 100x100, so its centre is
        // (50, 50) and touches use its own coordinates.
        ArcProgressBar knob = new ArcProgressBar(RuntimeEnvironment.getApplication(), null);
        knob.layout(0, 0, 100, 100);
        List<Integer> seen = new ArrayList<>();
        knob.setOnPercentChangeListener(seen::add);
        // Traced on the 135-degree start and 270-degree span, the touches give these percents.
        // (50,0) lies straight up at 270 degrees, which gives 50. (0,100) lies at 135 degrees, the
        // start, which gives 0. (100,50) lies at 0 degrees, or 360, which gives 225/270 = 83. The
        // two bottom points fall in the gap: (60,100) snaps to 100 and (40,100) to 0. After
        // setEnable(false) the last move reports nothing.
        touch(knob, MotionEvent.ACTION_DOWN, 50, 0);
        touch(knob, MotionEvent.ACTION_MOVE, 0, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 100, 50);
        touch(knob, MotionEvent.ACTION_MOVE, 60, 100);
        touch(knob, MotionEvent.ACTION_MOVE, 40, 100);
        knob.setEnable(false);
        touch(knob, MotionEvent.ACTION_MOVE, 50, 0);
        assertEquals(Arrays.asList(50, 0, 83, 100, 0), seen);
    }
}
