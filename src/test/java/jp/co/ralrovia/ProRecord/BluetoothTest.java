/*
 * Exercises the Sound screen's Bluetooth dialog against PianoBox: listing and connecting to the
 * box, cancelling a connect in progress, surviving rotation, the box type's effect on the Sound
 * controls, and disconnecting from either side. The tests call AppTest's helpers in the order a
 * user acts: open the dialog, tap a row, tap OK, then let time pass for the delayed read.
 */
package jp.co.ralrovia.ProRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 and 4: connecting to the box through the Bluetooth dialog, and losing the link. */
public class BluetoothTest extends AppTest {

    @Test
    public void connectShowsTheNameAndReadsTheBoxOneSecondLater() {
        // Tone 6 is set before connecting so that the delayed read can be told apart from the
        // default, InstrumentName[0].
        box.set(Constants.CMD_ID_TONE, 6);
        AlertDialog dialog = openBleDialog();
        assertEquals("ProRecord", rowText(dialog, 0));

        tapRow(dialog, 0);
        assertEquals("ProRecord Connected", rowText(dialog, 0));
        ok(dialog);
        assertEquals("ProRecord", text(R.id.textViewBluetooth));
        assertEquals(View.VISIBLE, view(R.id.sound_imageView_ble).getVisibility());
        assertEquals(Constants.InstrumentName[0], text(R.id.textViewTone));

        // The tone read from the box replaces the default only after this 1 s.
        idle(1000);
        assertEquals(Constants.InstrumentName[6], text(R.id.textViewTone));
        // a reply is kept as the box sent it, F0 ... F7 (the timestamp before F7 dropped)
        Globals g = Globals.getContext();
        // midiRxLength counts the bytes kept, so its last index must hold 0xF7.
        assertEquals((byte) 0xf7, g.midiRxData[g.midiRxLength - 1]);
    }

    @Test
    public void tappingTheRowAgainWhileConnectingCancelsAndTheNextTapConnects() {
        AlertDialog dialog = openBleDialog();
        // The click is made without idle, so the link is not up yet and the row still says
        // Connecting….
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals("ProRecord Connecting…", rowText(dialog, 0));
        tapRow(dialog, 0);  // before the link is up
        // The second tap cancelled, and the row is back to the bare name.
        assertEquals("ProRecord", rowText(dialog, 0));

        // A third tap, this time idled, completes a normal connect.
        tapRow(dialog, 0);
        assertEquals("ProRecord Connected", rowText(dialog, 0));
    }

    @Test
    public void theDialogStillScansAfterTheScreenTurns() {
        openBleDialog();
        // The activity is recreated with the dialog open, to check that both the screen and the
        // scanning dialog come back.
        rotate();
        // one Sound screen, restored, under the restored dialog
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SoundFragment).count());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ProRecord", rowText(dialog, 0));
    }

    @Test
    public void proScanBoxDimsTheSoundControlsAndDisablesTheMetronomeTab() {
        // The box type is set before connect() so the read sees it. The test then expects the tone
        // text dimmed to alpha 0.5, Save disabled and the metronome tab disabled.
        box.setBoxType(18);
        connect();

        assertEquals(0.5f, view(R.id.textViewTone).getAlpha(), 0f);
        assertFalse(view(R.id.saveButton).isEnabled());
        BottomNavigationView navigation = view(R.id.navigation);
        assertFalse(navigation.getMenu().findItem(R.id.navigation_metronome).isEnabled());
    }

    @Test
    public void tappingTheConnectedRowDisconnects() {
        connect();
        AlertDialog dialog = openBleDialog();
        assertEquals("ProRecord Connected", rowText(dialog, 0));

        // Tapping the connected row disconnects at once, and OK then shows "Unconnected" and hides
        // the icon.
        tapRow(dialog, 0);
        assertEquals("ProRecord", rowText(dialog, 0));
        ok(dialog);
        assertEquals("Unconnected", text(R.id.textViewBluetooth));
        assertEquals(View.GONE, view(R.id.sound_imageView_ble).getVisibility());
    }

    @Test
    public void linkDroppedByTheBoxHidesTheBleIcon() {
        connect();
        assertEquals(View.VISIBLE, view(R.id.sound_imageView_ble).getVisibility());

        // dropLink ends the link from the box's side, and one idle is enough for the Sound screen
        // to update.
        box.dropLink();
        idle();
        assertEquals(View.GONE, view(R.id.sound_imageView_ble).getVisibility());
        assertEquals("Unconnected", text(R.id.textViewBluetooth));
    }
}
