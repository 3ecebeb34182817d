package jp.co.ralrovia.ProRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/** Jobs 3 and 4: connecting to the box through the Bluetooth dialog, and losing the link. */
public class BluetoothTest extends AppTest {

    @Test
    public void connectShowsTheNameAndReadsTheBoxOneSecondLater() {
        box.set(Constants.CMD_ID_TONE, 6);
        AlertDialog dialog = openBleDialog();
        assertEquals("ProRecord", rowText(dialog, 0));

        tapRow(dialog, 0);
        assertEquals("ProRecord Connected", rowText(dialog, 0));
        ok(dialog);
        assertEquals("ProRecord", text(R.id.textViewBluetooth));
        assertEquals(View.VISIBLE, view(R.id.sound_imageView_ble).getVisibility());
        assertEquals(Constants.InstrumentName[0], text(R.id.textViewTone));

        idle(1000);
        assertEquals(Constants.InstrumentName[6], text(R.id.textViewTone));
    }

    @Test
    public void proScanBoxDimsTheSoundControlsAndDisablesTheMetronomeTab() {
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

        box.dropLink();
        idle();
        assertEquals(View.GONE, view(R.id.sound_imageView_ble).getVisibility());
        assertEquals("Unconnected", text(R.id.textViewBluetooth));
    }
}
