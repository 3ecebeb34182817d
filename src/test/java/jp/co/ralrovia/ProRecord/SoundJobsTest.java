/*
 * Checks the Sound screen against the box: Load reading its state, the user preset buttons, Save
 * and Reset into preset slots, and the Tone, Reverb, Effect, Equalizer and Transpose sub-screens.
 * A test connects, acts through load, pick, open, slide and back, then compares bytes from box.get
 * or box.preset and the summary texts the Sound screen shows. Preset radio buttons count from 1
 * and presets from 0, so radioButton6 is preset 5.
 */
package jp.co.ralrovia.ProRecord;

import static jp.co.ralrovia.ProRecord.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5-13: the Sound screen's load, user presets and its five sub-screens. */
public class SoundJobsTest extends AppTest {

    /** Taps the Load action item; the fragment reads the box 100 ms later. */
    private void load() {
        // The Load item has id 0 in the options menu.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(0);
        assertEquals("Load", item.getTitle().toString());
        // MainActivity compares the title with == and lets the item through to the fragment
        assertFalse(activity.onOptionsItemSelected(item));
        // performIdentifierAction returns true once some handler takes the item.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(0, 0));
        idle(100);
    }

    /** Taps the Save or Reset button, picks row in its list and taps OK. */
    private void pick(int button, int row) {
        // Opens the button's list dialog, clicks the row with position and id equal, then the
        // positive button.
        view(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens a Sound sub-screen by tapping its row. */
    private void open(int area) {
        view(area).performClick();
        idle();
    }

    /** Moves a seek bar and lets it go. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Back to the Sound screen. */
    private void back() {
        // onBackPressed leaves the sub-screen, and the idle lets the Sound screen refresh its
        // summary.
        activity.onBackPressed();
        idle();
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    @Test
    public void loadReadsTheSoundOnlyWhileConnected() {
        start();
        // Before connect the read does nothing, and the tone row keeps InstrumentName[0].
        load();
        assertEquals(InstrumentName[0], text(R.id.textViewTone));

        connect();
        // Box state: preset 5, tone 4, reverb on at level 5, effect 1 at level 4, transpose 70 and
        // EQ preset 2.
        box.set(CMD_ID_SOUND_PRESET, 5);
        box.set(CMD_ID_TONE, 4);
        box.set(CMD_ID_REVERB, 2, 5);
        box.set(CMD_ID_EFFECT, 1, 4);
        box.set(CMD_ID_TRANSP, 70);
        box.set(CMD_ID_EQ, 2, 10, 12, 14, 12);
        // The preset buttons still show the first preset until Load.
        assertTrue(checked(R.id.radioButton1));
        load();
        assertEquals(InstrumentName[4], text(R.id.textViewTone));
        // An ON row means a nonzero first byte; EQ preset 2 reads P2, and transpose 70, away from
        // 64, reads ON.
        assertEquals("ON", text(R.id.textViewReverb));
        assertEquals("ON", text(R.id.textViewEffect));
        assertEquals("P2", text(R.id.textViewEqalizer));
        assertEquals("ON", text(R.id.textViewTranspose));
        assertTrue(checked(R.id.radioButton6));
        assertFalse(checked(R.id.radioButton1));
    }

    @Test
    public void pickingAUserPresetSetsItAndShowsItsSound() {
        connect();
        // radioButton7 sets preset 6, and the 100 ms idle lets the screen show that preset's sound
        // from soundPresetDefault.
        view(R.id.radioButton7).performClick();
        idle(100);
        assertArrayEquals(new byte[]{6}, box.get(CMD_ID_SOUND_PRESET));
        assertEquals(InstrumentName[soundPresetDefault[6][0]], text(R.id.textViewTone));
        assertEquals("ON", text(R.id.textViewEffect));
        assertFalse(checked(R.id.radioButton1));

        // Picking preset 1 turns the effect row OFF and unchecks the seventh button.
        view(R.id.radioButton2).performClick();
        idle(100);
        assertArrayEquals(new byte[]{1}, box.get(CMD_ID_SOUND_PRESET));
        assertEquals(InstrumentName[soundPresetDefault[1][0]], text(R.id.textViewTone));
        assertEquals("OFF", text(R.id.textViewEffect));
        assertFalse(checked(R.id.radioButton7));
    }

    @Test
    public void saveStoresTheSoundInThePickedPreset() {
        connect();
        box.set(CMD_ID_TONE, 12);
        // Save at row 3 puts the box's current tone, 12, into preset 3, which becomes current.
        pick(R.id.saveButton, 3);
        assertArrayEquals(new byte[]{12}, box.preset(3, CMD_ID_TONE));
        assertArrayEquals(new byte[]{3}, box.get(CMD_ID_SOUND_PRESET));
        assertTrue(checked(R.id.radioButton4));
    }

    @Test
    public void resetPutsOneOrAllPresetsBackToTheDefaults() {
        connect();
        box.set(CMD_ID_TONE, 12);
        box.set(CMD_ID_TRANSP, 70);
        pick(R.id.saveButton, 2);
        // Reset at row 2 undoes the save just made: tone back to the default and transpose to 64,
        // shown as OFF, with preset 2 selected.
        pick(R.id.resetButton, 2);
        assertArrayEquals(new byte[]{soundPresetDefault[2][0]}, box.preset(2, CMD_ID_TONE));
        assertArrayEquals(new byte[]{64}, box.preset(2, CMD_ID_TRANSP));
        assertArrayEquals(new byte[]{2}, box.get(CMD_ID_SOUND_PRESET));
        assertEquals(InstrumentName[soundPresetDefault[2][0]], text(R.id.textViewTone));
        assertEquals("OFF", text(R.id.textViewTranspose));
        assertTrue(checked(R.id.radioButton3));

        box.set(CMD_ID_TONE, 12);
        pick(R.id.saveButton, 5);
        // Row 8 resets all eight presets, 0 to 7, at once; preset 5 was current from the save
        // before it.
        pick(R.id.resetButton, 8);
        for (int n = 0; n < 8; n++) {
            assertArrayEquals(new byte[]{soundPresetDefault[n][0]}, box.preset(n, CMD_ID_TONE));
        }
        // the current preset is sent again, so the box plays preset 6's sound, not preset 8's
        assertArrayEquals(new byte[]{5}, box.get(CMD_ID_SOUND_PRESET));
        assertArrayEquals(new byte[]{soundPresetDefault[5][0]}, box.get(CMD_ID_TONE));
        assertEquals(InstrumentName[soundPresetDefault[5][0]], text(R.id.textViewTone));
        assertTrue(checked(R.id.radioButton6));
    }

    @Test
    public void toneChoiceReachesTheBoxAndTheSoundRow() {
        connect();
        open(R.id.tone_area);
        assertEquals("Tone", activity.getTitle().toString());
        // List position 4 is tone 4, sent at once.
        ListView list = view(R.id.tone_listView);
        list.performItemClick(null, 4, 4);
        assertArrayEquals(new byte[]{4}, box.get(CMD_ID_TONE));
        back();
        assertEquals(InstrumentName[4], text(R.id.textViewTone));
    }

    @Test
    public void reverbOnOffAndLevelReachTheBox() {
        connect();
        open(R.id.reverb_area);
        // Switching on sends {1, 1}: on, at level 1.
        view(R.id.reverb_switch).performClick();
        assertArrayEquals(new byte[]{1, 1}, box.get(CMD_ID_REVERB));
        // Level bar progress 5 goes out as 6: progress + 1.
        slide(view(R.id.reverb_level_seekbar), 5);
        assertArrayEquals(new byte[]{1, 6}, box.get(CMD_ID_REVERB));
        back();
        assertEquals("ON", text(R.id.textViewReverb));

        open(R.id.reverb_area);
        view(R.id.reverb_switch).performClick();
        // Switching off keeps the level byte and hides the level header.
        assertArrayEquals(new byte[]{0, 6}, box.get(CMD_ID_REVERB));
        assertEquals(View.GONE, view(R.id.reverb_level_header).getVisibility());
        back();
        assertEquals("OFF", text(R.id.textViewReverb));
    }

    @Test
    public void effectOnOffTypeAndLevelReachTheBox() {
        connect();
        open(R.id.effect_area);
        view(R.id.effect_switch).performClick();
        // Switching on gives type 1 at level 1.
        assertArrayEquals(new byte[]{1, 1}, box.get(CMD_ID_EFFECT));
        // Rotary is type 2 and hides the level header; Delay is type 3 and shows it, and its bar
        // sends progress + 1, so 4 becomes 5.
        view(R.id.effect_rotary_button).performClick();
        assertArrayEquals(new byte[]{2, 1}, box.get(CMD_ID_EFFECT));
        assertEquals(View.GONE, view(R.id.effect_level_header).getVisibility());
        view(R.id.effect_delay_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.effect_level_header).getVisibility());
        slide(view(R.id.effect_level_seekbar), 4);
        assertArrayEquals(new byte[]{3, 5}, box.get(CMD_ID_EFFECT));
        view(R.id.effect_chorus_button).performClick();
        // Chorus is type 1 and keeps level 5.
        assertArrayEquals(new byte[]{1, 5}, box.get(CMD_ID_EFFECT));
        back();
        assertEquals("ON", text(R.id.textViewEffect));

        open(R.id.effect_area);
        // Reopening shows Chorus still chosen.
        assertTrue(checked(R.id.effect_chorus_button));
        view(R.id.effect_switch).performClick();
        // Off sends {0, 0}, clearing the level too, unlike Reverb.
        assertArrayEquals(new byte[]{0, 0}, box.get(CMD_ID_EFFECT));
        back();
        assertEquals("OFF", text(R.id.textViewEffect));
    }

    @Test
    public void eqPresetsBandsAndFlatReachTheBox() {
        connect();
        open(R.id.eqalizer_area);
        view(R.id.eq_radioButton2).performClick();
        // EQ button 2 sends preset 1 with its four bands; 10 is 0 dB, so 14 reads +4 dB.
        assertArrayEquals(new byte[]{1, 14, 12, 9, 12}, box.get(CMD_ID_EQ));
        assertEquals("+4 dB", text(R.id.eq_textView_low));

        // a band moved on a preset is copied into User with the preset's other bands
        slide(view(R.id.eq_seekBar_low), 5);
        assertTrue(checked(R.id.eq_radioButton1));
        // User is preset 0; low 5 reads -5 dB, and the other bands keep preset 1's 12, 9, 12.
        assertArrayEquals(new byte[]{0, 5, 12, 9, 12}, box.get(CMD_ID_EQ));
        assertEquals("-5 dB", text(R.id.eq_textView_low));
        // The high band changes only the last byte.
        slide(view(R.id.eq_seekBar_high), 13);
        assertArrayEquals(new byte[]{0, 5, 12, 9, 13}, box.get(CMD_ID_EQ));

        view(R.id.eq_radioButton4).performClick();
        // EQ button 4 sends preset 3 with its bands.
        assertArrayEquals(new byte[]{3, 10, 10, 12, 14}, box.get(CMD_ID_EQ));
        // Flat selects User and sets every band to 10, 0 dB.
        view(R.id.eq_button_flat).performClick();
        assertTrue(checked(R.id.eq_radioButton1));
        assertArrayEquals(new byte[]{0, 10, 10, 10, 10}, box.get(CMD_ID_EQ));
        assertEquals("0 dB", text(R.id.eq_textView_high));
        back();
        assertEquals("User", text(R.id.textViewEqalizer));
    }

    @Test
    public void transposeOnOffAndLevelReachTheBox() {
        connect();
        open(R.id.transpose_area);
        view(R.id.transpose_switch).performClick();
        // Switching on sends 64, level 0.
        assertArrayEquals(new byte[]{64}, box.get(CMD_ID_TRANSP));
        // Progress 30 sends 70 and reads +6: the bar's zero is progress 24, the byte's is 64.
        slide(view(R.id.transpose_seekBar), 30);
        assertArrayEquals(new byte[]{70}, box.get(CMD_ID_TRANSP));
        assertEquals("+6", text(R.id.transpose_textView_level));
        back();
        assertEquals("ON", text(R.id.textViewTranspose));

        open(R.id.transpose_area);
        view(R.id.transpose_switch).performClick();
        // Switching off sends 64 again.
        assertArrayEquals(new byte[]{64}, box.get(CMD_ID_TRANSP));
        back();
        assertEquals("OFF", text(R.id.textViewTranspose));
    }
}
