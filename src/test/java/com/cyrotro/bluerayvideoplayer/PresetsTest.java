/*
 * Drives the equalizer preset popup through the UI and checks both what it shows and what the
 * preset store holds. The helpers build on one another: popup taps the preset label and returns
 * the newest popup's content, list and names read the preset rows from it, and save and longPress
 * open a name dialog that answer fills in and confirms. Every popup helper needs panel to have run
 * first, since the preset label is looked up in the effects panel. The last test goes to
 * PresetDatabase directly to check that preset names stay unique on insert and update.
 */
package com.cyrotro.bluerayvideoplayer;

import static com.cyrotro.bluerayvideoplayer.EffectsTest.bar;
import static com.cyrotro.bluerayvideoplayer.PlayerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.cyrotro.bluerayvideoplayer.views.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.EqPreset;
import unnamed.PresetDatabase;

/** The EQ presets of the effects panel (job 14) and their store. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    /**
     * Every test that uses the popup helpers calls this first, because the preset label and the
     * equalizer bars are looked up only after the effect button has been tapped.
     */
    static void panel() {
        open(0);
        click(R.id.effect_button);
    }

    /** The preset popup, opened from the preset label. */
    static View popup() {
        click(R.id.preset);
        // Each call taps the label again and takes the latest popup window, so a helper never
        // reads a popup left over from an earlier step.
        return shadowOf(h.app).getLatestPopupWindow().getContentView();
    }

    static ListView list() {
        return popup().findViewById(R.id.preset_list);
    }

    /** The rows the popup shows, the marked one with a "*". */
    static List<String> names() {
        ListView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so this works even
            // when the list has never been laid out.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // A row whose text colour is not white counts as the marked preset; for example,
            // "Live" in white and "Other" in any other colour give ["Live", "Other*"].
            names.add(row.getText() + (row.getCurrentTextColor() == Color.WHITE ? "" : "*"));
        }
        return names;
    }

    static void answer(String name, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        // The idle gives the click's follow-up work time to run before the caller asserts on the
        // toast, the list or the label.
        Host.idle(100);
    }

    static void save(String name) {
        popup().findViewById(R.id.save_user).performClick();
        answer(name, AlertDialog.BUTTON_POSITIVE);
    }

    static void longPress(int position, String name, int button) {
        ListView list = list();
        // The long-click listener is called directly with a null view and an id equal to the
        // position, so this relies on the listener reading only the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answer(name, button);
    }

    @Test
    public void saveAndReplace() {
        panel();
        bar(R.id.bar1).setProgress(2000);
        assertEquals("User", text(R.id.preset));
        assertEquals(View.VISIBLE, popup().findViewById(R.id.save_user).getVisibility());
        // An empty name is refused with the hint toast and nothing is stored, which is why the
        // list is still empty afterwards.
        save("");
        assertEquals(v.getString(R.string.enter_preset_name_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), names());
        save("Mine");
        assertEquals(Arrays.asList("Mine*"), names());
        assertEquals("Mine", text(R.id.preset));
        bar(R.id.bar1).setProgress(2500);
        // Saving again under an existing name brings up a replace question instead of adding a
        // second row.
        save("Mine");
        AlertDialog replace = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(v.getString(R.string.isHavePreset), shadowOf(replace).getMessage());
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // After the replace, band 1 holds 1000, which is what progress 2500 maps to: level is
        // progress minus 1500, as pickAppliesLevels shows.
        assertEquals(1000, new PresetDatabase(v).getPresets().get(0).getBand1());
    }

    @Test
    public void pickAppliesLevels() {
        panel();
        int[] bars = { R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5 };
        for (int i = 0; i < 5; i++) {
            // This sets progress 1000, 1300, 1600, 1900 and 2200, so each bar can be told apart
            // after the levels are restored.
            bar(bars[i]).setProgress(1000 + 300 * i);
        }
        save("Mine");
        for (int id : bars) {
            bar(id).setProgress(100);
        }
        // Clicking row 0 must both reset the bars from 100 back to the saved progress and push the
        // levels into the VideoView.
        list().performItemClick(null, 0, 0);
        VideoView vv = v.findViewById(R.id.vv);
        for (int i = 0; i < 5; i++) {
            assertEquals(1000 + 300 * i, bar(bars[i]).getProgress());
            // Level is progress minus 1500: bar 0 at 1000 gives -500, and bar 4 at 2200 gives 700.
            assertEquals(-500 + 300 * i, vv.getBandLevel(i));
        }
    }

    @Test
    public void renameAndDelete() {
        panel();
        bar(R.id.bar1).setProgress(2000);
        save("Mine");
        bar(R.id.bar1).setProgress(2500);
        save("Other");
        // Renaming row 0 from "Mine" to "Live" leaves the mark on "Other", the preset saved last.
        longPress(0, "Live", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Live", "Other*"), names());
        list().performItemClick(null, 0, 0);
        // Renaming onto a name that is already taken shows the isHavePreset toast and changes
        // neither the rows nor the mark.
        longPress(0, "Other", AlertDialog.BUTTON_POSITIVE);
        assertEquals(v.getString(R.string.isHavePreset), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Live*", "Other"), names());
        assertEquals("Live", text(R.id.preset));
        // The reset makes the next toast check see a new toast rather than the one left from the
        // refused rename above.
        ShadowToast.reset();
        longPress(1, "Live", AlertDialog.BUTTON_POSITIVE);
        assertEquals(v.getString(R.string.isHavePreset), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Live*", "Other"), names());
        assertEquals("Live", text(R.id.preset));
        // Renaming the marked preset also updates the preset label.
        longPress(0, "Blues", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Blues*", "Other"), names());
        assertEquals("Blues", text(R.id.preset));
        // The neutral button deletes the preset; once the marked one is gone, the label falls back
        // to "User".
        longPress(0, "Blues", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Other"), names());
        assertEquals("User", text(R.id.preset));
    }

    @Test
    public void databaseKeepsNamesUnique() {
        PresetDatabase db = new PresetDatabase(RuntimeEnvironment.getApplication());
        EqPreset preset = new EqPreset();
        preset.setName("A");
        db.insertPreset(preset);
        preset.setName("B");
        // The same object is inserted twice, under "A" and then "B", so the store holds two rows.
        db.insertPreset(preset);
        // A third insert still named "B" has to fail on the UNIQUE name constraint.
        assertTrue(assertThrows(SQLiteConstraintException.class, () -> db.insertPreset(preset)).getMessage().startsWith("UNIQUE"));
        // updatePreset renames the row named by the preset ("B") to the second argument; "A" is
        // taken, so this fails too.
        assertTrue(assertThrows(SQLiteConstraintException.class, () -> db.updatePreset(preset, "A")).getMessage().startsWith("UNIQUE"));
        preset.setBand3(-200);
        // Renaming "B" to "C" with band 3 at -200 succeeds, and deleting "A" then leaves the
        // single row "C" that is checked below.
        db.updatePreset(preset, "C");
        preset.setName("A");
        db.deletePreset(preset);
        List<EqPreset> all = db.getPresets();
        assertEquals(1, all.size());
        assertEquals("C", all.get(0).getName());
        assertEquals(-200, all.get(0).getBand3());
    }
}
