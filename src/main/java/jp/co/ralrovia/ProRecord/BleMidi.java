/*
 * Keeps one Bluetooth LE MIDI link to a device and carries MIDI both ways over a single GATT
 * characteristic. connect opens a client, and onConnectionStateChange starts service discovery.
 * onServicesDiscovered then stores the MIDI characteristic, turns on notifications and broadcasts
 * "BLE_MIDI" with Connect true; a disconnect of a live link clears the state and broadcasts
 * Connect false. onSend wraps outgoing messages in BLE MIDI packets and queues them, and
 * writeNextValueFromQueue sends them one at a time, the next only after onCharacteristicWrite.
 * Incoming notifications reach onCharacteristicChanged, which reassembles SysEx across packets
 * into Globals and can report note-ons as "KEY_SELECT" broadcasts.
 */
package jp.co.ralrovia.ProRecord;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleMidi {
    /**
     * Created on the first getInstance call and kept in this static field, so every caller shares
     * one link, one write queue and one parser state.
     */
    private static BleMidi sInstance;

    private BluetoothDevice mDevice = null;
    /**
     * Set only on STATE_CONNECTED and cleared when that link disconnects, so non-null means the
     * link is up; status, disconnect and the disconnect handling all key off it.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Client returned by connectGatt in connect; it is held before the link is up so that
     * disconnect and the retry in onConnectionStateChange can reach it.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mDataCharacteristic;
    /**
     * Reassembly buffer for one incoming SysEx message, with 0xF0 at index 0; mSysExLength counts
     * the bytes stored, and mSysExState is 0 while idle and 1 inside a message.
     */
    private byte[] mSysExBuff = new byte[256];
    private int mSysExState;
    private int mSysExLength;
    /**
     * When true, incoming note-on packets are broadcast as KEY_SELECT; set through keyDetect.
     */
    private boolean mKeyDetect =false;

    private static final String BLE_MIDI_SERVICE_UUID = "03B80E5A-EDE8-4B33-A751-6CE34EC4C700";
    private static final String BLE_MIDI_CHARACTERISTIC_UUID = "7772e5db-3868-4112-a1a9-f2669d106bf3";
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private BleMidi(){ }

    public static BleMidi getInstance() {
        if (sInstance == null ) {
            sInstance = new BleMidi();
        }
        return sInstance;
    }

    public void disconnect() {
        // Cleared first, so a connection attempt that this cancels is not retried.
        mDevice = null;
        // Until STATE_CONNECTED the only client is mGatt, so a pending attempt is cancelled there.
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
        else mGatt.disconnect();
    }

    /**
     * Returns the device only once the link is up; while connecting, mDevice is already set but
     * null is returned.
     */
    public BluetoothDevice status() {
        if (mBluetoothGatt == null) return null;
        return mDevice;
    }

    /**
     * Falls back to the Unconnected string resource when no device is set.
     */
    public String getName() {
        if (mDevice == null) return Globals.getContext().getString(R.string.Unconnected);
        return mDevice.getName();
    }

    /**
     * Outgoing BLE MIDI packets, one characteristic write each. isWriting marks a write in flight:
     * it is set in writeNextValueFromQueue and cleared by onCharacteristicWrite, so packets leave
     * one at a time in queue order.
     */
    private ConcurrentLinkedQueue<byte[]> writeQueue = new ConcurrentLinkedQueue<byte[]>();
    private boolean isWriting = false;

    /**
     * A first byte without the high bit is not a status byte, so it is ignored. Program change and
     * channel pressure (0xC0, 0xD0) become 4-byte packets and the other channel messages 5-byte
     * ones, each opened by a 0x80 header byte and a 0x80 timestamp byte.
     */
    public void onSend(byte[] midi, int length) {
        if (((midi[0] & 0x80) == 0)) return;
        switch (midi[0] & 0xf0) {
            case 0xc0:
            case 0xd0:
                byte[] data = new byte[4];
                data[0] = (byte) 0x80;
                data[1] = (byte) 0x80;
                data[2] = midi[1];
                data[3] = midi[2];
                writeQueue.add(data);
                writeNextValueFromQueue();
                break;
            case 0x90:
            case 0x80:
            case 0xa0:
            case 0xb0:
            case 0xe0:
                data = new byte[5];
                data[0] = (byte) 0x80;
                data[1] = (byte) 0x80;
                data[2] = midi[1];
                data[3] = midi[2];
                data[4] = midi[3];
                writeQueue.add(data);
                writeNextValueFromQueue();
                break;
            case 0xf0:
                // Split the SysEx message into BLE MIDI packets of at most 20 bytes each
                ByteArrayOutputStream exData = new ByteArrayOutputStream();
                // Value meanings: 0 means the first packet has not started and 1 means bytes are
                // being copied. 2 means every byte is copied but the packet was full, so the next
                // packet carries the timestamp and 0xF7. 3 means the timestamp fit but 0xF7 did
                // not, and 255 means done. Every packet opens with a 0x80 header and only the
                // first adds a timestamp, so the first holds 18 message bytes and each later
                // packet 19.
                int state = 0;
                int mPos = 0;
                while (state != 255) {
                    exData.write(0x80);
                    for (int pos = 1; pos < 20; pos++) {
                        if ((pos == 1)) {
                            if ((state == 0)) {
                                exData.write(0x80);
                                state = 1;
                            } else if ((state == 2)) {
                                exData.write(0x80);
                                exData.write(0xf7);
                                state = 255;
                                break;
                            } else if ((state == 3)) {
                                exData.write(0xf7);
                                state = 255;
                                break;
                            } else exData.write(midi[mPos++]);
                        } else exData.write(midi[mPos++]);

                        // All bytes but the last are copied, and the closing 0xF7 is written anew
                        // after its own 0x80 timestamp. For length 10, pos 2 to 10 copy
                        // midi[0..8], then 0x80 and 0xF7 follow, giving one 13-byte packet. When
                        // the copy ends at pos 19, or the timestamp lands there, the 20-byte limit
                        // moves the rest into one more packet.
                        if (mPos == length - 1) {
                            if (pos >= 19) {
                                state = 2;
                                break;
                            }
                            exData.write(0x80);
                            pos += 1;
                            if (pos >= 19) {
                                state = 3;
                                break;
                            }
                            exData.write(0xf7);
                            state = 255;
                            break;
                        }
                    }
                    data = exData.toByteArray();
                    writeQueue.add(data);
                    writeNextValueFromQueue();
                    exData.reset();
                }
        }
    }

    /**
     * Sends the head of the queue unless a write is already in flight. It is synchronized so that
     * the check and set of isWriting are made by one caller at a time, whether from onSend or from
     * onCharacteristicWrite. Needs mDataCharacteristic from service discovery and a non-null
     * mBluetoothGatt.
     */
    private synchronized void writeNextValueFromQueue() {
        if (isWriting) return;
        if (writeQueue.size() == 0) return;

        isWriting = true;
        mDataCharacteristic.setValue(writeQueue.poll());
        // A refused write (another operation, such as the descriptor write, is pending) gets no
        // callback, so its packet is dropped and the link is freed at once.
        if (!mBluetoothGatt.writeCharacteristic(mDataCharacteristic)) isWriting = false;
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Marks the link as up; the services found arrive later in
                    // onServicesDiscovered.
                    mBluetoothGatt = gatt;
                    mBluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Both flags are cleared on every disconnect, including an attempt that never
                    // connected.
                    Globals.getContext().metroLoadFlag = false;
                    Globals.getContext().adjustLoadFlag = false;
                    // A null mBluetoothGatt means the link never reached STATE_CONNECTED, so the
                    // attempt is retried on mGatt instead of reporting a disconnect, unless
                    // disconnect() cancelled it.
                    if (mBluetoothGatt == null) {
                        if (mDevice != null) mGatt.connect();
                    } else {
                        // Closing releases this client; with mDevice cleared, getName reports
                        // unconnected and status returns null.
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mDevice = null;
                        Intent intent = new Intent("BLE_MIDI");
                        intent.putExtra("Connect", false);
                        LocalBroadcastManager.getInstance(Globals.getContext()).sendBroadcast(intent);
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Matches the BLE MIDI service and its data characteristic by UUID; compareTo
                // returning 0 means the UUIDs are equal.
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().compareTo(UUID.fromString(BLE_MIDI_SERVICE_UUID)) == 0) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            if (characteristic.getUuid().compareTo(UUID.fromString(BLE_MIDI_CHARACTERISTIC_UUID)) == 0) {
                                mDataCharacteristic = characteristic;
                                // Android needs both the local notification flag and a write of
                                // ENABLE_NOTIFICATION_VALUE to the peripheral's Client
                                // Characteristic Configuration descriptor before notifications
                                // arrive. The Connect true broadcast goes out right after the
                                // write is issued, not after it completes.
                                gatt.setCharacteristicNotification(characteristic, true);
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                                Intent intent = new Intent("BLE_MIDI");
                                intent.putExtra("Connect", true);
                                LocalBroadcastManager.getInstance(Globals.getContext()).sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Frees the slot whatever the status, then sends the next queued packet.
            isWriting = false;
            writeNextValueFromQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // UUID.toString yields lowercase hex, so the lowercase constant matches in this string
            // compare.
            if ((BLE_MIDI_CHARACTERISTIC_UUID).equals(characteristic.getUuid().toString())) {
                byte[] midi = characteristic.getValue();
                // A packet with the high bit set in its header and timestamp bytes and 0xF0 as its
                // third byte starts a new SysEx, dropping any half-built one.
                if (midi.length > 3) {
                    if (((midi[0] & 0x80) != 0) && ((midi[1] & 0x80) != 0) && midi[2] == Constants.MIDI_SYSEX) {
                        mSysExState = 0;
                    }
                }
                // In a continuation packet, data follows the header byte directly.
                int mPos = 1;
                if (mSysExState == 0) {
                    // Only the exact byte 0x90, a note-on on the first channel, is reported. Key
                    // is the note number minus 21, so note 21 gives 0 and note 108 gives 87.
                    if (midi[2] == (byte) 0x90) {
                        if (mKeyDetect) {
                            Intent intent = new Intent("KEY_SELECT");
                            intent.putExtra("Key", midi[3] - 21);
                            LocalBroadcastManager.getInstance(Globals.getContext()).sendBroadcast(intent);
                        }
                        return;
                    }

                    if (midi[2] != Constants.MIDI_SYSEX) return;

                    mSysExState = 1;

                    // The buffer starts with 0xF0, and parsing resumes at index 3, past the
                    // header, timestamp and status bytes.
                    mSysExBuff[0] = midi[2];
                    mSysExLength = 1;
                    mPos = 3;
                }
                if (mSysExState == 1) {
                    while (mPos < midi.length) {
                        // A message that reaches 256 bytes without a 0xF7 is dropped, and the
                        // parser returns to idle.
                        if (mSysExLength >= 256) {
                            mSysExState = 0;
                            return;
                        }
                        if (midi[mPos] == Constants.MIDI_EOX) {
                            // The timestamp byte stored just before 0xF7 is replaced by it.
                            if (((midi[mPos - 1] & 0x80)) != 0) mSysExLength--;
                            mSysExBuff[mSysExLength++] = midi[mPos];
                            mSysExState = 0;
                            // A message is discarded if it is shorter than 10 bytes or if its
                            // bytes at indexes 1 to 5 differ from the manufacturer, product and
                            // device ids in Constants.
                            if (mSysExLength < 10) return;
                            else {
                                if (mSysExBuff[1] != Constants.MANU_ID0) return;
                                if (mSysExBuff[2] != Constants.MANU_ID1) return;
                                if (mSysExBuff[3] != Constants.MANU_ID2) return;
                                if (mSysExBuff[4] != Constants.PROD_ID) return;
                                if (mSysExBuff[5] != Constants.DEV_ID) return;
                                Globals context = Globals.getContext();
                                // The whole message, 0xF0 through 0xF7, is copied into Globals,
                                // and its length is stored after the copy.
                                System.arraycopy(mSysExBuff, 0, context.midiRxData, 0, mSysExLength);
                                context.midiRxLength = mSysExLength;
                            }
                            break;
                        }
                        // Other bytes are appended. A packet that ends without 0xF7 leaves state
                        // 1, so the next packet continues from index 1.
                        mSysExBuff[mSysExLength++] = midi[mPos++];
                    }
                }
            }
        }
    };

    public void connect(Context context, BluetoothDevice device) {
        // mDevice is set before the link is up, so getName shows it while connecting. The
        // parser and write queue are reset so nothing from a previous device carries over.
        // A previous attempt that never connected is closed, so its client and callbacks go.
        if (mGatt != null && mBluetoothGatt == null) mGatt.close();
        // autoConnect false asks for a direct connection; the retry in onConnectionStateChange
        // reuses this client through mGatt.
        mGatt = device.connectGatt(context, false, mGattCallback);
        mGatt.connect();
        mDevice = device;
        mSysExState = 0;
        writeQueue.clear();
        isWriting = false;
    }

    /**
     * Turns the KEY_SELECT broadcasts from onCharacteristicChanged on or off.
     */
    public void keyDetect(boolean flag) {
        mKeyDetect = flag;
    }
}
