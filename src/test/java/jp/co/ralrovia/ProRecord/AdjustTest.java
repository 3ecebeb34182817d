/*
 * Drives the Adjust tab of MainActivity against the PianoBox from AppTest. Each test connects,
 * opens the tab, taps a row of the list and works that sub-screen's controls. Values set on the
 * box before connecting are read by the tab's load, shown on the sub-screen and kept in Globals.
 * Each control change is sent to the box at once, while Done stores the value in Globals and
 * causes one CMD_ID_ALL save. The helpers must run in this order: open() connects before the tab's
 * load runs, so the load sees a linked box.
 */
package jp.co.ralrovia.ProRecord;

import static jp.co.ralrovia.ProRecord.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23-30: the Adjustments list and its load, and the sub-screens Touch to Pedal. */
public class AdjustTest extends AppTest {

    /**
     * Taps the Adjust tab and lets 1 s pass; when that starts the box load, waits (up to 5 s) until
     * its spinner is gone.
     */
    private void adjustTab() {
        // awaitSpinner takes the newest dialog, so when no load starts it waits on the already
        // closed Bluetooth dialog and returns at once.
        view(R.id.navigation_adjust).performClick();
        // The 1 s idle lets work posted by the tab switch run before the newest dialog is looked
        // up.
        idle(1000);
        awaitSpinner();
    }

    /** Connects, opens the Adjust tab and taps row i of its list. */
    private void open(int i) {
        // Connecting first, with its 1 s read, means the tab's load finds a linked box.
        connect();
        adjustTab();
        row(i);
    }

    /**
     * The fragment now in R.id.content tells whether the list or a sub-screen is shown.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The app's Globals, where the tab's load and each Done store the values.
     */
    private Globals globals() {
        return (Globals) activity.getApplication();
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is called directly to
     * act like a finger lift, then due work is run.
     */
    private void slide(int id, int progress) {
        SeekBar bar = view(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void adjustLoadsOncePerConnectionAndEveryRowOpensItsScreen() {
        // Box values are raw: touch 5 shows level "6", key 87's 9 is stored as 4, and key depth 3
        // is stored as 2, as the asserts below check.
        box.set(CMD_ID_TOUCH, 5);
        box.set(CMD_ID_EACH_KEY_VOL, 87, 9);
        box.set(CMD_ID_KEY_DEPTH_UPPER, 3);
        // opened 0.5 s after connecting, before the Sound screen's read of the box: the load
        // still reads every value, with no error
        AlertDialog dialog = openBleDialog();
        tapRow(dialog, 0);
        ok(dialog);
        idle(500);
        adjustTab();
        // The newest dialog is the load's ProgressDialog, which shows the load ran on this first
        // visit.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        row(0);
        assertEquals("6", text(R.id.touch_textView_level));
        assertEquals(4, globals().eachKey[87]);
        assertEquals(2, globals().keyDepthUpper);
        activity.onBackPressed();
        idle();

        // the load ran once: a second visit shows what was read, not the box's new value
        box.set(CMD_ID_TOUCH, 1);
        view(R.id.navigation_home).performClick();
        adjustTab();
        // The list's Bluetooth icon shows the link is still up, so the value that was not re-read
        // is not due to a lost link.
        assertEquals(View.VISIBLE, view(R.id.adjust_imageView_ble).getVisibility());
        row(0);
        assertEquals("6", text(R.id.touch_textView_level));
        activity.onBackPressed();
        idle();

        // a new connection reads again
        box.dropLink();
        // Back to the home tab, where openBleDialog() finds the Bluetooth area for the reconnect.
        view(R.id.navigation_home).performClick();
        idle();
        open(0);
        // Box value 1 now shows "2", so the new link caused a fresh load.
        assertEquals("2", text(R.id.touch_textView_level));
        activity.onBackPressed();
        idle();

        // The list's row order: index i must open screens[i], so adding or moving a row means
        // changing this array too.
        Class<?>[] screens = {TouchFragment.class, NoteRepeatFragment.class, IndividualKeyFragment.class,
                BlackKeyFragment.class, TuningFragment.class, AutoSensorFragment.class, PedalFragment.class,
                KeyDepthFragment.class, ContinuousNoteFragment.class, IqPlayerFragment.class, MidiInFragment.class,
                PanelLedFragment.class, PianoTypeFragment.class, TuningCurveFragment.class,
                FactoryResetFragment.class, InfoFragment.class};
        for (int i = 0; i < screens.length; i++) {
            row(i);
            assertEquals(screens[i], shown().getClass());
            // Each sub-screen hides the bottom navigation, and Back to the list shows it again.
            assertEquals(View.GONE, view(R.id.navigation).getVisibility());
            activity.onBackPressed();
            idle();
            assertTrue(shown() instanceof AdjustFragment);
            assertEquals(View.VISIBLE, view(R.id.navigation).getVisibility());
        }
    }

    @Test
    public void touchSendsLiveLeavingRestoresAndDoneSaves() {
        // A fresh box gives "4 (Default)". The box takes the shown level minus one, so level 5
        // sends 4.
        open(0);
        assertEquals("Touch Control", activity.getTitle().toString());
        assertEquals("4 (Default)", text(R.id.touch_textView_level));
        view(R.id.touch_button_plus).performClick();
        assertEquals("5", text(R.id.touch_textView_level));
        assertEquals(4, box.get(CMD_ID_TOUCH)[0]);

        // the up arrow leaves without Done: the box gets the saved level back
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown() instanceof AdjustFragment);
        // Leaving sent the saved level 4 back as 3, left Globals at 4 and saved nothing.
        assertEquals(3, box.get(CMD_ID_TOUCH)[0]);
        assertEquals(4, globals().touchControl);
        assertEquals(0, box.saves(CMD_ID_ALL));

        row(0);
        assertEquals("4 (Default)", text(R.id.touch_textView_level));
        // Three minuses reach level 1, where minus is disabled and the box gets 0.
        for (int i = 0; i < 3; i++) view(R.id.touch_button_minus).performClick();
        assertEquals("1", text(R.id.touch_textView_level));
        assertFalse(view(R.id.touch_button_minus).isEnabled());
        assertEquals(0, box.get(CMD_ID_TOUCH)[0]);
        // Done keeps the last value sent, stores level 1 in Globals and saves once with
        // CMD_ID_ALL, so reopening the row shows 1.
        done();
        assertTrue(shown() instanceof AdjustFragment);
        assertEquals(View.VISIBLE, view(R.id.navigation).getVisibility());
        assertEquals(0, box.get(CMD_ID_TOUCH)[0]);
        assertEquals(1, globals().touchControl);
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(0);
        assertEquals("1", text(R.id.touch_textView_level));
    }

    @Test
    public void noteRepeatMarksDefaultByPianoTypeAndShowsNoLimitAt19() {
        // With piano type 1 and raw value 5 the screen shows "10 (Default)": the shown level is
        // the raw value plus 5.
        box.set(CMD_ID_PIANO_TYPE, 1);
        box.set(CMD_ID_CONTHITS, 5);
        open(1);
        assertEquals("10 (Default)", text(R.id.note_repeat_textView_level));
        for (int i = 0; i < 4; i++) view(R.id.note_repeat_button_plus).performClick();
        assertEquals("14", text(R.id.note_repeat_textView_level));
        // Five more presses reach 19, shown as "No limit" with plus disabled. It is sent as 14
        // (shown minus 5), and Done keeps the shown 19 in Globals.
        for (int i = 0; i < 5; i++) view(R.id.note_repeat_button_plus).performClick();
        assertEquals("No limit", text(R.id.note_repeat_textView_level));
        assertFalse(view(R.id.note_repeat_button_plus).isEnabled());
        assertEquals(14, box.get(CMD_ID_CONTHITS)[0]);
        done();
        assertEquals(19, globals().noteRepeat);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }

    /**
     * Native graphics and a fixed 360x640 dp xhdpi screen give the graph a real layout, so
     * assertDrawnInside measures actual sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void eachKeyVolumeBySliderAndByAKeyPlayedOnThePiano() {
        // The screen starts on key 0 and the slider picks the key. Plus and minus change that
        // key's level, sent as {key, level + 5}, so level 1 of key 39 goes out as {39, 6}.
        open(2);
        assertEquals(keyNumber[0], text(R.id.individual_key_textView_key));
        slide(R.id.individual_key_seekBar, 39);
        assertEquals(keyNumber[39], text(R.id.individual_key_textView_key));
        assertEquals("0 (Default)", text(R.id.individual_key_textView_level));
        view(R.id.individual_key_button_plus).performClick();
        assertEquals("1", text(R.id.individual_key_textView_level));
        assertArrayEquals(new byte[]{39, 6}, box.get(CMD_ID_EACH_KEY_VOL, 39));

        // the highest key (MIDI note 108) played on the piano moves the cursor to it
        box.playKey(108, 64);
        // MIDI note 108 selects index 87, so the key index is the note minus 21.
        idle();
        assertEquals(keyNumber[87], text(R.id.individual_key_textView_key));
        view(R.id.individual_key_button_minus).performClick();
        assertEquals("-1", text(R.id.individual_key_textView_level));
        assertArrayEquals(new byte[]{87, 4}, box.get(CMD_ID_EACH_KEY_VOL, 87));
        // at the start's screen size the bars of all 88 keys, the cursor and the labels lie inside the graph
        assertDrawnInside(view(R.id.individual_key_graph));
        // Done stores both edited keys in Globals with a single save.
        done();
        assertEquals(1, globals().eachKey[39]);
        assertEquals(-1, globals().eachKey[87]);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }

    @Test
    public void blackKeyVolumeSendsLevelPlusFive() {
        open(3);
        assertEquals("0 (Default)", text(R.id.black_key_textView_level));
        // Level -1 is sent as 4, the level plus five.
        view(R.id.black_key_button_minus).performClick();
        assertEquals("-1", text(R.id.black_key_textView_level));
        assertEquals(4, box.get(CMD_ID_BK_KEY_VOL)[0]);
        done();
        assertEquals(-1, globals().blackKey);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }

    @Test
    public void tuningShowsHz() {
        open(4);
        // The level is an index into tuningHz with 26 as the default, and the box gets the index
        // unchanged, here 27.
        assertEquals(tuningHz[26] + " (Default)", text(R.id.tuning_textView_level));
        view(R.id.tuning_button_plus).performClick();
        assertEquals(tuningHz[27], text(R.id.tuning_textView_level));
        assertEquals(27, box.get(CMD_ID_TUNING)[0]);
        done();
        assertEquals(27, globals().tuning);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }

    @Test
    public void autoSensorSwitchesOff() {
        open(5);
        CompoundButton sensor = view(R.id.auto_sensor_switch);
        assertTrue(sensor.isChecked());
        assertEquals("ON (Default)", sensor.getText().toString());
        // Switching off sends 0 and relabels the switch "OFF", without the Default mark.
        sensor.performClick();
        assertEquals("OFF", sensor.getText().toString());
        assertEquals(0, box.get(CMD_ID_REALTIME_ADJ)[0]);
        done();
        assertEquals(0, globals().autoSensor);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }

    @Test
    public void pedalThresholdsAndDamperMode() {
        open(6);
        // All thresholds start at 50 in proportional damper mode. Each slide sends {1, value},
        // looked up on the box by 0 for left, 1 for right and 2 for center.
        assertEquals(50, ((SeekBar) view(R.id.pedal_seekBar_left)).getProgress());
        assertTrue(((CompoundButton) view(R.id.pedal_button_proportional)).isChecked());
        slide(R.id.pedal_seekBar_left, 30);
        slide(R.id.pedal_seekBar_right, 60);
        slide(R.id.pedal_seekBar_center, 70);
        assertArrayEquals(new byte[]{1, 30}, box.get(CMD_ID_PEDAL, 0));
        assertArrayEquals(new byte[]{1, 60}, box.get(CMD_ID_PEDAL, 1));
        assertArrayEquals(new byte[]{1, 70}, box.get(CMD_ID_PEDAL, 2));
        // The on/off button sends 0 for CMD_ID_DUMPER. Done then stores the thresholds in left,
        // right, center order.
        view(R.id.pedal_button_onoff).performClick();
        assertEquals(0, box.get(CMD_ID_DUMPER)[0]);
        done();
        assertArrayEquals(new byte[]{30, 60, 70}, globals().pedal);
        assertEquals(0, globals().dumper);
        assertEquals(1, box.saves(CMD_ID_ALL));
    }
}
