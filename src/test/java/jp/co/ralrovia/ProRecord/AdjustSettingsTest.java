/*
 * Drives the Adjust tab's sub-screens against the box stub. Each test connects and opens a page by
 * its list index, then changes a value and checks what the box received. It then presses Done and
 * reopens the page to see the committed value. adjust() first waits out AdjustFragment's delayed
 * load, so its reads do not overlap a test's own traffic. Several tests rotate the screen during a
 * background operation and check that the result posted for the gone screen closes its spinner
 * without showing anything.
 */
package jp.co.ralrovia.ProRecord;

import static jp.co.ralrovia.ProRecord.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;


import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Jobs 31-39: the Adjustments sub-screens from Key depth to Information, opened from the Adjust tab's list. */
public class AdjustSettingsTest extends AppTest {

    /** Connects, opens the Adjust tab and waits until its load of the box's values, started 1 s on, is over. */
    private void adjust() {
        connect();
        view(R.id.navigation_adjust).performClick();
        // idle(1000) covers the 1000 ms delay in AdjustFragment.load before its worker starts.
        idle(1000);
        awaitSpinner();
    }

    private boolean checked(int id) {
        // Switches and radio buttons are both CompoundButtons, so this reads either.
        return ((CompoundButton) view(id)).isChecked();
    }

    /** Taps Yes/OK on the newest dialog. */
    private static void yes() {
        ok(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The box's tuning curve entry for a key: 00, key, cents >> 4 & F, cents & F. */
    private byte[] curve(int key) {
        // The four bytes the box holds for that key, compared with the static curve below.
        return box.get(CMD_ID_TUNE_CURVE, key);
    }

    /** What the box holds for a key after the app has sent it these cents. */
    private static byte[] curve(int key, int cents) {
        // The two low nibbles carry the steps: 31 gives 1 and 15, and -1 gives 15 and 15 because
        // >> keeps the sign before & 15.
        return new byte[]{0, (byte) key, (byte) (cents >> 4 & 15), (byte) (cents & 15)};
    }

    @Test
    public void keyDepthSendsUpperPlusOneAndLowerPlusTwo() {
        adjust();
        // Index 7 in the Adjust list is Key depth.
        row(7);
        view(R.id.key_depth_up_button_plus).performClick();
        view(R.id.key_depth_lo_button_minus).performClick();
        // Upper level 1 plus one is 2; lower level -1 plus two is 1.
        assertEquals(2, box.get(CMD_ID_KEY_DEPTH_UPPER)[0]);
        assertEquals(1, box.get(CMD_ID_KEY_DEPTH)[0]);
        assertEquals("1", text(R.id.key_depth_up_textView_level));
        assertEquals("-1", text(R.id.key_depth_lo_textView_level));

        done();
        // Done sends one save of all settings.
        assertEquals(1, box.saves(CMD_ID_ALL));
        assertEquals(2, box.get(CMD_ID_KEY_DEPTH_UPPER)[0]);
        // Reopening shows the committed levels.
        row(7);
        assertEquals("1", text(R.id.key_depth_up_textView_level));
        assertEquals("-1", text(R.id.key_depth_lo_textView_level));
    }

    @Test
    public void continuousNoteSwitchSendsOne() {
        adjust();
        // Index 8 is Continuous note on.
        row(8);
        view(R.id.continuous_note_switch).performClick();
        assertEquals(1, box.get(CMD_ID_NOTE_PAIR)[0]);

        done();
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(8);
        assertTrue(checked(R.id.continuous_note_switch));
    }

    @Test
    public void iqPlayerSwitchTimingMeasurementAndMinimumVolume() {
        adjust();
        row(9);
        // The body stays hidden until the player switch is turned on.
        assertEquals(View.GONE, view(R.id.iq_player_on_body).getVisibility());
        view(R.id.iq_player_connect_switch).performClick();
        assertEquals(1, box.get(CMD_ID_PLAYER)[0]);
        assertEquals(View.VISIBLE, view(R.id.iq_player_on_body).getVisibility());
        assertEquals("ON", text(R.id.iq_player_connect_switch));

        assertEquals("Not measured", text(R.id.iq_player_timing_textView));
        view(R.id.iq_player_timing_start_text).performClick();
        // The measurement runs off the main thread, so the result is polled until the text reads
        // Done.
        await(() -> text(R.id.iq_player_timing_textView).equals("Done"));
        assertEquals(3, box.get(CMD_ID_PLAYER_TIMING)[0]);

        view(R.id.iq_min_vol_button_plus).performClick();
        // One plus click from 15 gives 16, which is sent unchanged, unlike the minus-one levels.
        assertEquals(16, box.get(CMD_ID_PLAYER_MIN_VOL)[0]);
        assertEquals("16", text(R.id.iq_min_vol_textView_level));

        done();
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(9);
        assertTrue(checked(R.id.iq_player_connect_switch));
        assertEquals("16", text(R.id.iq_min_vol_textView_level));
        assertEquals("Done", text(R.id.iq_player_timing_textView));

        // reopened at 30 or at 1, the button that would leave 1..30 is off
        for (int i = 16; i < 30; i++) view(R.id.iq_min_vol_button_plus).performClick();
        // Fourteen plus clicks take it from 16 to 30, and Done commits so the reopened page reads
        // 30.
        done();
        row(9);
        assertEquals("30", text(R.id.iq_min_vol_textView_level));
        assertFalse(view(R.id.iq_min_vol_button_plus).isEnabled());
        // Twenty-nine minus clicks take it from 30 to 1.
        for (int i = 30; i > 1; i--) view(R.id.iq_min_vol_button_minus).performClick();
        done();
        row(9);
        assertEquals("1", text(R.id.iq_min_vol_textView_level));
        assertFalse(view(R.id.iq_min_vol_button_minus).isEnabled());
    }

    @Test
    public void iqPlayerMeasurementErrorAfterTheScreenTurnedIsNotShown() {
        adjust();
        row(9);
        view(R.id.iq_player_timing_start_text).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Waits for the box's timing entry to reach 2 before setting it to 4.
        await(() -> box.get(CMD_ID_PLAYER_TIMING)[0] == 2);
        box.set(CMD_ID_PLAYER_TIMING, 4);  // the measurement fails
        // Rotation destroys the screen that started the measurement.
        rotate();
        await(() -> !spinner.isShowing());  // closed by the worker's result, posted for the screen that has gone
        // The failed result still reaches Globals even though its screen has gone.
        assertEquals(4, Globals.getContext().playerDelay);
    }

    @Test
    public void midiInPortBSendsOne() {
        adjust();
        row(10);
        // Index 10 is MIDI IN; port B is sent as 1.
        view(R.id.midi_in_button_b).performClick();
        assertEquals(1, box.get(CMD_ID_MIDI_IN_PORT)[0]);

        done();
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(10);
        assertTrue(checked(R.id.midi_in_button_b));
    }

    @Test
    public void panelLedSendsTheLevelMinusOne() {
        adjust();
        row(11);
        // 8 is the default and carries the label.
        assertEquals("8 (Default)", text(R.id.panel_led_textView_level));
        view(R.id.panel_led_button_plus).performClick();
        // Level 9 goes out as 8.
        assertEquals(8, box.get(CMD_ID_PANEL_LED)[0]);
        assertEquals("9", text(R.id.panel_led_textView_level));

        done();
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(11);
        assertEquals("9", text(R.id.panel_led_textView_level));
    }

    @Test
    public void pianoTypeOneReachesTheBox() {
        adjust();
        row(12);
        assertTrue(checked(R.id.piano_type_button_0));
        // Button 1 sends type 1 as a preview before Done.
        view(R.id.piano_type_button_1).performClick();
        assertEquals(1, box.get(CMD_ID_PIANO_TYPE)[0]);

        done();
        assertEquals(1, box.saves(CMD_ID_ALL));
        row(12);
        // After Done the page reopens from g.pianoType.
        assertTrue(checked(R.id.piano_type_button_1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void tuningCurveSwitchKeyCentsAndTheBoxLoadAndSave() {
        // the box's curve is on, key 70 at 30 steps of 0.39 cents: the Adjust load reads it
        box.set(CMD_ID_TUNE_MODE, 0, 1);
        // 1 << 4 | 14 = 30 steps, and 30 × 0.39 = 11.70.
        box.set(CMD_ID_TUNE_CURVE, 0, 70, 1, 14);
        // With curve mode 1, the Adjust load also reads the curve.
        adjust();
        row(13);
        assertEquals(View.VISIBLE, view(R.id.tuning_curve_body).getVisibility());
        ((SeekBar) view(R.id.tuning_curve_seekBar_key)).setProgress(70);
        assertEquals("11.70", text(R.id.tuning_curve_textView_cent));
        view(R.id.tuning_curve_button_plus).performClick();
        // Plus moves key 70 from 30 to 31 steps.
        assertArrayEquals(curve(70, 31), curve(70));
        // at the start's screen size the dots of all 88 keys, the cursor and the labels lie inside the graph
        assertDrawnInside(view(R.id.tuning_curve_graph));

        view(R.id.tuning_curve_switch).performClick();
        // Turning the switch off sends mode 0 and hides the body.
        assertEquals(0, box.get(CMD_ID_TUNE_MODE)[0]);
        assertEquals(View.GONE, view(R.id.tuning_curve_body).getVisibility());
        // Changed while off, so the next switch-on has a new curve to read.
        box.set(CMD_ID_TUNE_CURVE, 0, 10, 1, 4);
        view(R.id.tuning_curve_switch).performClick();
        assertEquals(1, box.get(CMD_ID_TUNE_MODE)[0]);
        assertEquals(View.VISIBLE, view(R.id.tuning_curve_body).getVisibility());

        // turning it on reads the box's curve: key 10 is 20 steps of 0.39 cents
        awaitSpinner();
        ((SeekBar) view(R.id.tuning_curve_seekBar_key)).setProgress(10);
        assertEquals(Constants.keyNumber[10], text(R.id.tuning_curve_textView_key));
        // 20 × 0.39 = 7.80.
        assertEquals("7.80", text(R.id.tuning_curve_textView_cent));

        view(R.id.tuning_curve_button_plus).performClick();
        assertArrayEquals(curve(10, 21), curve(10));
        // 21 × 0.39 = 8.19.
        assertEquals("8.19", text(R.id.tuning_curve_textView_cent));
        dragToEnd(view(R.id.tuning_curve_seekBar_cent));
        // Dragging past the end sets the maximum, 102 steps, and 102 × 0.39 = 39.78.
        assertArrayEquals(curve(10, 102), curve(10));
        assertEquals("39.78", text(R.id.tuning_curve_textView_cent));

        // Nibbles 15 and 11 form 0xFB, which as a signed byte is -5, and -5 × 0.39 = -1.95.
        box.set(CMD_ID_TUNE_CURVE, 0, 10, 15, 11);
        // Loading from the box asks for confirmation and then reads in the background, hence the
        // await.
        view(R.id.tuning_curve_box_load).performClick();
        yes();
        await(() -> text(R.id.tuning_curve_textView_cent).equals("-1.95"));

        view(R.id.tuning_curve_box_save).performClick();
        yes();
        // A save on the box is counted apart from the all-settings save.
        await(() -> box.saves(CMD_ID_TUNE_CURVE) == 1);
    }

    @Test
    public void tuningCurveSavedToAFileLoadsBackIntoTheBox() throws Exception {
        // Mounted external storage lets the file save and load go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        adjust();
        row(13);
        view(R.id.tuning_curve_switch).performClick();
        awaitSpinner();
        ((SeekBar) view(R.id.tuning_curve_seekBar_key)).setProgress(87);
        // Key 87, the last of 88, gets one step.
        view(R.id.tuning_curve_button_plus).performClick();

        view(R.id.tuning_curve_file_save).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("curve");
        ok(name);
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "curve.crv");
        byte[] saved = Files.readAllBytes(file.toPath());
        // One byte per key gives 88 bytes, with key 87 holding 1.
        assertEquals(88, saved.length);
        assertEquals(1, saved[87]);

        view(R.id.tuning_curve_button_minus).performClick();
        view(R.id.tuning_curve_button_minus).performClick();
        // Two minus clicks take key 87 from 1 to -1 step.
        assertArrayEquals(curve(87, -1), curve(87));
        // Loading a file asks for confirmation, then lists the .crv files.
        view(R.id.tuning_curve_file_load).performClick();
        yes();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("curve.crv", shadowOf(list).getItems()[0].toString());
        tapRow(list, 0);
        ok(list);
        // The file's 1 step shows as 0.39 and is sent back to the box, which is polled because the
        // send may land later.
        assertEquals("0.39", text(R.id.tuning_curve_textView_cent));
        await(() -> curve(87)[3] == 1);
    }

    @Test
    public void factoryResetResetsTheBoxAndTheAppsValues() {
        // The box starts with LED value 3, which the page shows as 4 since it adds one.
        box.set(CMD_ID_PANEL_LED, 3);
        adjust();
        row(11);
        assertEquals("4", text(R.id.panel_led_textView_level));
        // Back to the list before opening Factory reset at index 14.
        activity.onBackPressed();
        idle();

        row(14);
        view(R.id.factory_reset_button).performClick();
        yes();
        // After the reset the app's level is 8 and the box holds 7, the level minus one.
        await(() -> Globals.getContext().led == 8);
        assertEquals(7, box.get(CMD_ID_PANEL_LED)[0]);
        activity.onBackPressed();
        // Waits as adjust() does, covering the Adjust tab's delayed load on return.
        idle(1000);
        awaitSpinner();
        row(11);
        // The page reopens from the reset value, the default 8.
        assertEquals("8 (Default)", text(R.id.panel_led_textView_level));
    }

    @Test
    public void factoryResetFailingAfterTheScreenTurnedShowsNothing() throws Exception {
        adjust();
        row(14);
        view(R.id.factory_reset_button).performClick();
        // Muted before Yes, so the reset gets no reply.
        box.mute(true);
        yes();
        Dialog spinner = ShadowDialog.getLatestDialog();
        rotate();
        // the reset waits 10 s for an answer, closes the spinner, then posts its failure
        await(() -> !spinner.isShowing(), 15_000);
        // Gives the worker time to post its failure before idle runs the post on the main looper;
        // the test passes if that raises nothing.
        Thread.sleep(100);
        idle();
    }

    @Test
    public void informationShowsTheVersionsAndTheModel() {
        adjust();
        // Index 15, the last row, opens Information.
        row(15);
        assertEquals("Version 1.0.1", text(R.id.info_TextView_app_ver));
        assertEquals("ProRecord", text(R.id.info_TextView_box_model));
        assertEquals(jp.co.ralrovia.ProRecord.stubs.PianoBox.VERSION, text(R.id.info_TextView_box_ver).trim());
    }

    /** Drags the seek bar's thumb past its right end as a finger would: down, move, up. */
    private static void dragToEnd(SeekBar bar) {
        // All three events share one timestamp.
        long t = SystemClock.uptimeMillis();
        // Touches along the vertical middle of the bar.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        // Moving to twice the width goes past the right end, so the progress clamps to the
        // maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 2f, y, 0));
    }
}
