/*
 * Only the GATT whose shadow belongs to PianoBox.installed is redirected; any other GATT keeps
 * ShadowBluetoothGatt's behaviour, and writes still reach it after the box gets its copy.
 */
package jp.co.ralrovia.ProRecord.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the Bluetooth link to the piano's MIDI box under Robolectric, the host: a shadow of
 * BluetoothGatt (set for every test in robolectric.properties) that lets PianoBox bring the link up
 * (a disconnect before it is up cancels the attempt) and hands it every packet the app writes.
 */
@Implements(BluetoothGatt.class)
public class BoxGattShadow extends ShadowBluetoothGatt {

    private PianoBox box() {
        PianoBox box = PianoBox.installed;
        return box != null && box.gatt != null && Shadow.extract(box.gatt) == this ? box : null;
    }

    @Implementation
    protected boolean connect() {
        if (box() == null) return super.connect();
        box().connect();
        return true;
    }

    @Implementation
    protected void disconnect() {
        if (box() != null && !isConnected()) box().cancel();
        super.disconnect();
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (box() != null) box().receive(characteristic.getValue().clone());
        return super.writeCharacteristic(characteristic);
    }
}
