/*
 * Drives the Metronome and Demo Songs tabs against the box and checks both what each touch sends
 * and what each poll shows. Tests set the box's state with box.set, connect, open a tab with
 * tab(), act through touch, tap and slide, then read the box's latest bytes with box.get.
 * Metronome bytes are a running flag, the tempo's high and low parts, a radio button index and the
 * volume, so {1, 8, 12, 1, 5} is running at 8 × 16 + 12 = 140 with metro_radioButton2 checked and
 * volume 5. Demo bytes are a running flag and a song index, with the demo volume under its own
 * command.
 */
package jp.co.ralrovia.ProRecord;

import static jp.co.ralrovia.ProRecord.Constants.CMD_ID_DEMO;
import static jp.co.ralrovia.ProRecord.Constants.CMD_ID_DEMO_VOL;
import static jp.co.ralrovia.ProRecord.Constants.CMD_ID_METRO;
import static jp.co.ralrovia.ProRecord.Constants.CMD_ID_PLAY;
import static jp.co.ralrovia.ProRecord.Constants.CMD_ID_REC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


/** Jobs 14 and 15: the Metronome and Demo tabs driving the box. */
public class MetronomeDemoTest extends AppTest {
    /** The colour of a demo song that is not picked. */
    private static final int GREY = Color.parseColor("#A5A5A5");

    @After
    public void leaveTheTab() {
        // the Sound tab pauses the fragment, which cancels its java.util.Timer
        if (activity != null) tab(R.id.navigation_home);
    }

    /**
     * Selects a tab as a user's tap would, then idles so the tab's setup has run before the test
     * reads it.
     */
    private void tab(int id) {
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(id);
        idle();
    }

    private void touch(int id, int action) {
        // Sends one event of the given action at time and position zero, then idles so the
        // handlers and any sends have run.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    private void tap(int id) {
        // A down then an up at once; the held-button test sends the two halves apart, with idle
        // time between.
        touch(id, MotionEvent.ACTION_DOWN);
        touch(id, MotionEvent.ACTION_UP);
    }

    private int image(int id) {
        // The resource id the button's current drawable was made from, which tells the play icon,
        // play_green, from the stop icon, stop_white.
        return shadowOf(((ImageButton) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Moves a volume bar and lets go of it. */
    private void slide(int id, int progress) {
        SeekBar bar = view(id);
        // Calls onStopTrackingTouch by hand after setProgress, as a finger letting go of the bar
        // would.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void metronomeLoadsOncePlaysAndSendsChangesWhileRunning() {
        // The box starts stopped at tempo 140, radio index 1 and volume 5, and the first visit
        // must show these.
        box.set(CMD_ID_METRO, 0, 8, 12, 1, 5);
        connect();
        tab(R.id.navigation_metronome);
        assertEquals("140", text(R.id.metro_textView_tempo));
        assertEquals(R.id.metro_radioButton2, ((RadioGroup) view(R.id.metro_radioGroup)).getCheckedRadioButtonId());
        assertEquals(5, ((SeekBar) view(R.id.metro_seekBar)).getProgress());
        // read once per connection: a second visit keeps the app's values
        box.set(CMD_ID_METRO, 0, 6, 0, 3, 7);
        tab(R.id.navigation_home);
        tab(R.id.navigation_metronome);
        // Still 140, though the box now holds 6 × 16 + 0 = 96.
        assertEquals("140", text(R.id.metro_textView_tempo));

        // Play sends the loaded values with the running flag set.
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[]{1, 8, 12, 1, 5}, box.get(CMD_ID_METRO));
        assertEquals(R.drawable.stop_white, image(R.id.metro_imageButton_play));
        tap(R.id.metro_imageButton_down);
        // 139 goes out as 8 and 11 while the metronome runs.
        assertEquals("139", text(R.id.metro_textView_tempo));
        assertArrayEquals(new byte[]{1, 8, 11, 1, 5}, box.get(CMD_ID_METRO));
        tap(R.id.metro_imageButton_up);
        tap(R.id.metro_imageButton_up);
        assertEquals("141", text(R.id.metro_textView_tempo));
        ((RadioButton) view(R.id.metro_radioButton4)).performClick();
        // The fourth radio button and volume 9 go out with tempo 141 as {1, 8, 13, 3, 9}: index 3
        // for the fourth button.
        slide(R.id.metro_seekBar, 9);
        assertArrayEquals(new byte[]{1, 8, 13, 3, 9}, box.get(CMD_ID_METRO));

        // A second touch of the same button stops it, sending flag 0 with the other values
        // unchanged.
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[]{0, 8, 13, 3, 9}, box.get(CMD_ID_METRO));
        assertEquals(R.drawable.play_green, image(R.id.metro_imageButton_play));

        // a new connection reads the box again
        box.set(CMD_ID_METRO, 0, 6, 0, 3, 7);
        tab(R.id.navigation_home);
        box.dropLink();
        connect();
        tab(R.id.navigation_metronome);
        // 96 is 6 × 16 + 0, from the box state set before the link dropped.
        assertEquals("96", text(R.id.metro_textView_tempo));
    }

    @Test
    public void heldTempoButtonsStepByTen() {
        connect();
        tab(R.id.navigation_metronome);
        // Running, so each tempo the buttons reach can be checked in the box's bytes.
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);

        // a touch takes 1, the long press 10 more, then 10 every 300 ms until released
        touch(R.id.metro_imageButton_down, MotionEvent.ACTION_DOWN);
        // From 120, the touch gives 119 and the long press within these 500 ms takes it to 109.
        idle(500);
        assertEquals("109", text(R.id.metro_textView_tempo));
        idle(300);
        assertEquals("99", text(R.id.metro_textView_tempo));
        touch(R.id.metro_imageButton_down, MotionEvent.ACTION_UP);
        // A full second after release still shows 99, so the repeat ends on ACTION_UP; 99 goes out
        // as 6 × 16 + 3.
        idle(1000);
        assertEquals("99", text(R.id.metro_textView_tempo));
        assertArrayEquals(new byte[]{1, 6, 3, 3, 7}, box.get(CMD_ID_METRO));

        // 99 + 1 on the touch, + 10 on the long press and + 10 at the next repeat within 800 ms
        // make 120, sent as 7 and 8.
        touch(R.id.metro_imageButton_up, MotionEvent.ACTION_DOWN);
        idle(800);
        touch(R.id.metro_imageButton_up, MotionEvent.ACTION_UP);
        idle(1000);
        assertEquals("120", text(R.id.metro_textView_tempo));
        assertArrayEquals(new byte[]{1, 7, 8, 3, 7}, box.get(CMD_ID_METRO));
    }

    @Test
    public void metronomeStopsARunningDemoOrPlaybackFirst() {
        // A demo runs on song 4 before the metronome starts.
        box.set(CMD_ID_DEMO, 1, 4);
        connect();
        tab(R.id.navigation_metronome);
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);
        assertEquals(0, box.get(CMD_ID_DEMO)[0]);
        assertEquals(1, box.get(CMD_ID_METRO)[0]);
        // Stops the metronome again before the playback case.
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);

        // a recording in bank 0 for the box to play
        box.set(CMD_ID_REC, 1, 0);
        box.set(CMD_ID_REC, 0, 0);
        box.set(CMD_ID_PLAY, 1, 0);
        // Starting the metronome leaves the box's playback stopped and the metronome running.
        touch(R.id.metro_imageButton_play, MotionEvent.ACTION_DOWN);
        assertEquals(0, box.get(CMD_ID_PLAY)[0]);
        assertEquals(1, box.get(CMD_ID_METRO)[0]);
    }

    @Test
    public void metronomePollTakesTheBoxStateWhenItDiffers() {
        connect();
        tab(R.id.navigation_metronome);

        // The box starts running on its own at tempo 96 with radio index 5; within a second of
        // polling the tab takes all of it.
        box.set(CMD_ID_METRO, 1, 6, 0, 5, 7);
        idle(1000);
        assertEquals(R.drawable.stop_white, image(R.id.metro_imageButton_play));
        assertEquals("96", text(R.id.metro_textView_tempo));
        assertEquals(R.id.metro_radioButton6, ((RadioGroup) view(R.id.metro_radioGroup)).getCheckedRadioButtonId());

        // Only the running flag changes, and the icon goes back to play.
        box.set(CMD_ID_METRO, 0, 6, 0, 5, 7);
        idle(1000);
        assertEquals(R.drawable.play_green, image(R.id.metro_imageButton_play));
    }

    @Test
    public void demoPlaysThePickedSongWrapsAndStops() {
        connect();
        tab(R.id.navigation_demo);
        // demo_textView3 picks song index 2: the labels count from 1, the indices from 0.
        touch(R.id.demo_textView3, MotionEvent.ACTION_DOWN);
        touch(R.id.demo_imageButton_play, MotionEvent.ACTION_DOWN);
        // Play sends the demo volume, 11 here, as well as {1, 2}.
        assertArrayEquals(new byte[]{11}, box.get(CMD_ID_DEMO_VOL));
        assertArrayEquals(new byte[]{1, 2}, box.get(CMD_ID_DEMO));
        assertEquals(R.drawable.stop_white, image(R.id.demo_imageButton_play));

        // Picking another song while playing sends it at once.
        touch(R.id.demo_textView10, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[]{1, 9}, box.get(CMD_ID_DEMO));
        // Next from the last song, index 9, wraps to 0 and greys song 10's label; Back from 0
        // wraps to 9.
        tap(R.id.demo_imageButton_next);
        assertArrayEquals(new byte[]{1, 0}, box.get(CMD_ID_DEMO));
        assertEquals(GREY, ((TextView) view(R.id.demo_textView10)).getCurrentTextColor());
        tap(R.id.demo_imageButton_back);
        assertArrayEquals(new byte[]{1, 9}, box.get(CMD_ID_DEMO));
        // The demo volume bar sends its progress as a single byte.
        slide(R.id.demo_seekBar, 4);
        assertArrayEquals(new byte[]{4}, box.get(CMD_ID_DEMO_VOL));

        touch(R.id.demo_imageButton_play, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[]{0, 9}, box.get(CMD_ID_DEMO));
        assertEquals(R.drawable.play_green, image(R.id.demo_imageButton_play));
    }

    @Test
    public void demoRefusesDuringRecordingAndStopsPlaybackFirst() {
        // A recording is running on bank 0.
        box.set(CMD_ID_REC, 1, 0);
        connect();
        tab(R.id.navigation_demo);
        touch(R.id.demo_imageButton_play, MotionEvent.ACTION_DOWN);
        // The refusal shows a dialog, sends no start and keeps the play icon.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording is in progress.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, box.get(CMD_ID_DEMO)[0]);
        assertEquals(R.drawable.play_green, image(R.id.demo_imageButton_play));

        box.set(CMD_ID_REC, 0, 0);
        // With playback running instead, the demo's Play stops it and starts the demo.
        box.set(CMD_ID_PLAY, 1, 0);
        touch(R.id.demo_imageButton_play, MotionEvent.ACTION_DOWN);
        assertEquals(0, box.get(CMD_ID_PLAY)[0]);
        assertEquals(1, box.get(CMD_ID_DEMO)[0]);
    }

    @Test
    public void demoPollFollowsTheBox() throws Exception {
        connect();
        tab(R.id.navigation_demo);

        box.set(CMD_ID_DEMO, 1, 4);
        // Waits on the icon itself rather than on a fixed idle time.
        await(() -> image(R.id.demo_imageButton_play) == R.drawable.stop_white);
        // Song index 4 is demo_textView5, no longer grey.
        assertTrue(((TextView) view(R.id.demo_textView5)).getCurrentTextColor() != GREY);

        box.set(CMD_ID_DEMO, 0, 4);
        await(() -> image(R.id.demo_imageButton_play) == R.drawable.play_green);
    }
}
