/*
 * A fake MIDI box on the Bluetooth side. install() must run before the app scans: it enables the
 * adapter, plants the scan result and hooks offerService into the GATT connection. offerService
 * stores the gatt that connect, cancel, send, playKey and dropLink all use. Bytes the app writes
 * reach receive through BoxGattShadow, are joined into SysEx messages, and are answered by handle
 * and answer. Replies go back through the app's own GATT callback. Test code reads and presets the
 * same state through set, get, preset and bank, which share one lock with receive. Unlike a real
 * device, every reply is delivered synchronously, inside the app's write call and on its thread.
 */
package jp.co.ralrovia.ProRecord.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static jp.co.ralrovia.ProRecord.Constants.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the piano's MIDI box (advertised as "ProRecord") under Robolectric, the host. It
 * advertises itself, offers the BLE MIDI service when the app connects, joins the packets the app
 * writes (handed over by BoxGattShadow) into SysEx requests and answers them with notification
 * packets in BLE MIDI framing. It keeps the raw bytes of every SET and answers them back on GET.
 */
public class PianoBox {
    /** The four version characters verGet answers. */
    public static final String VERSION = "1.20";

    private static final UUID SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private static final UUID CHARACTERISTIC = UUID.fromString("7772E5DB-3868-4112-A1A9-F2669D106BF3");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final byte[] ID = {MANU_ID0, MANU_ID1, MANU_ID2, PROD_ID, DEV_ID};
    private static final byte[] ACK = {};
    // the settings a sound preset holds, in the order SoundFragment's reset sends them
    private static final int[] SOUND = {CMD_ID_TONE, CMD_ID_REVERB, CMD_ID_EFFECT, CMD_ID_TRANSP, CMD_ID_EQ};

    /** The box of the running test; BoxGattShadow hands it the packets written to its GATT. */
    static PianoBox installed;

    private final BluetoothDevice device;
    BluetoothGatt gatt;
    private int boxType = 19;
    // what each GET answers, by command (command << 8 | key for each key, tuning curve and pedal)
    private final Map<Integer, byte[]> values = new HashMap<>();
    private final byte[][][] presets = new byte[8][SOUND.length][];
    private final byte[][] banks = new byte[10][];
    private final List<long[]> played = new ArrayList<>();
    private final Map<Integer, Integer> saves = new HashMap<>();
    private long recStart;
    private boolean mute;
    private Runnable linkUp;
    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] upData, dlData;
    private int upLast, dlLast, dlBank;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    private PianoBox(BluetoothDevice device) {
        this.device = device;
        reset();
    }

    /**
     * Switches the host's Bluetooth on and puts the box in range: a scan finds "ProRecord", and
     * connecting to it reaches this box. Returns the box.
     */
    public static PianoBox install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ProRecord");
        // advertising data: the complete local name (AD type 0x09), which the app's ScanFilter matches
        byte[] adv = {10, 0x09, 'P', 'r', 'o', 'R', 'e', 'c', 'o', 'r', 'd'};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
        PianoBox box = new PianoBox(device);
        shadowOf(device).setGattConnectionInterceptor(box::offerService);
        installed = box;
        return box;
    }

    /** Makes the box report this hardware type: 19 ProRecord (the default) or 18 ProScan. */
    public void setBoxType(int type) {
        boxType = type;
    }

    /** Sets a value as if the app had sent a SET of command cmd with these payload bytes. */
    public synchronized void set(int cmd, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        answer(cmd, CMD_MODE_SET, p);
    }

    /** What the box answers to a GET of command cmd (null if it has no such value). */
    public synchronized byte[] get(int cmd) {
        return values.get(cmd);
    }

    /** What the box answers to a GET of a keyed command (each key, tuning curve: key; pedal: pedal). */
    public synchronized byte[] get(int cmd, int key) {
        return values.get(cmd << 8 | key);
    }

    /** How many SAVE requests (op 3) of command cmd the box has had, e.g. allSave's CMD_ID_ALL. */
    public synchronized int saves(int cmd) {
        return saves.getOrDefault(cmd, 0);
    }

    /** The bytes sound preset n (0..7) keeps for cmd (tone, reverb, effect, transpose or EQ). */
    public synchronized byte[] preset(int n, int cmd) {
        for (int i = 0; i < SOUND.length; i++) if (SOUND[i] == cmd) return presets[n][i];
        return null;
    }

    /** The recorded bytes in bank n (0..9), null when the bank is empty. */
    public synchronized byte[] bank(int n) {
        return banks[n];
    }

    /** Plays a key on the piano: a note-on notification to the app, recorded while recording. */
    public synchronized void playKey(int note, int velocity) {
        if (values.get((int) CMD_ID_REC)[0] == 1) {
            played.add(new long[]{SystemClock.uptimeMillis(), note, velocity});
        }
        if (gatt != null && shadowOf(gatt).isConnected()) {
            send(new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x90, (byte) note, (byte) velocity});
        }
    }

    /** While mute, the box answers no request (busy, or its replies lost). */
    public void mute(boolean on) {
        mute = on;
    }

    /** The box drops the Bluetooth link (switched off or out of range). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    // *** the host's side of the link ***

    private void offerService(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTIES,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(ch);
        gatt = newGatt;
    }

    /** The app asked its GATT to connect: the link comes up a moment later, on the main looper. */
    void connect() {
        final BluetoothGatt g = gatt;
        linkUp = () -> shadowOf(g).notifyConnection(device.getAddress());
        main.post(linkUp);
    }

    /** The app disconnected before the link came up: the attempt is cancelled and reported down, a moment later. */
    void cancel() {
        final BluetoothGatt g = gatt;
        main.removeCallbacks(linkUp);
        main.post(() -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** One packet the app wrote: header, (timestamp,) SysEx bytes; timestamps have the top bit set. */
    synchronized void receive(byte[] packet) {
        for (int i = 1; i < packet.length; i++) {
            int b = packet[i] & 0xff;
            if (b == 0xf0) {
                request.reset();
                request.write(b);
            } else if (b == 0xf7 && request.size() > 0) {
                request.write(b);
                handle(request.toByteArray());
                request.reset();
            } else if (b < 0x80 && request.size() > 0) {
                request.write(b);
            }
        }
    }

    private void handle(byte[] msg) {
        if (mute || msg.length < 10 || !Arrays.equals(Arrays.copyOfRange(msg, 1, 6), ID) || msg[8] != CMD_TYPE_REQ) return;
        if (msg[7] == CMD_MODE_SAVE) saves.merge((int) msg[6], 1, Integer::sum);
        byte[] data = answer(msg[6], msg[7], Arrays.copyOfRange(msg, 9, msg.length - 1));
        if (data == null) return;
        // reply F0 id cmd op 02 data, then timestamp and F7; first packet 80 80 + 18 bytes, then 80 + 19
        byte[] s = new byte[data.length + 11];
        s[0] = MIDI_SYSEX;
        System.arraycopy(ID, 0, s, 1, 5);
        s[6] = msg[6];
        s[7] = msg[7];
        s[8] = CMD_TYPE_ACK;
        System.arraycopy(data, 0, s, 9, data.length);
        s[s.length - 2] = (byte) 0x80;
        s[s.length - 1] = MIDI_EOX;
        for (int pos = 0; pos < s.length; ) {
            int head = pos == 0 ? 2 : 1;
            int n = Math.min(20 - head, s.length - pos);
            byte[] packet = new byte[head + n];
            Arrays.fill(packet, 0, head, (byte) 0x80);
            System.arraycopy(s, pos, packet, head, n);
            pos += n;
            send(packet);
        }
    }

    private void send(byte[] packet) {
        // a characteristic of its own per packet, so a write in flight on the app's one is untouched
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC, PROPERTIES, 0);
        ch.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    // *** the box ***

    /** Does what a request asks; returns the reply's data, or null for no reply. */
    private byte[] answer(int cmd, int op, byte[] p) {
        switch (cmd) {
            case CMD_ID_SOUND_PRESET:
                if (op == CMD_MODE_GET) break;
                for (int i = 0; i < SOUND.length; i++) {
                    if (op == CMD_MODE_SET) values.put(SOUND[i], presets[p[0]][i].clone());
                    else presets[p[0]][i] = values.get(SOUND[i]).clone();
                }
                values.put(cmd, p);
                return ACK;
            case CMD_ID_EACH_KEY_VOL:
                if (op == CMD_MODE_GET) return values.get(cmd << 8 | p[0]);
                values.put(cmd << 8 | p[0], p);
                return null;
            case CMD_ID_TUNE_CURVE:
                if (op == CMD_MODE_SAVE) return ACK;
                if (op == CMD_MODE_GET) return values.get(cmd << 8 | p[1]);
                values.put(cmd << 8 | p[1], Arrays.copyOf(p, 4));
                return null;
            case CMD_ID_PEDAL:
                if (op == CMD_MODE_GET) return values.get(cmd << 8 | p[0]);
                values.put(cmd << 8 | p[0], new byte[]{1, p[1]});
                return null;
            case CMD_ID_TUNE_MODE:
                if (op == CMD_MODE_GET) break;
                put(cmd, p[1]);
                return ACK;
            case CMD_ID_PLAYER_TIMING:
                // 0 starts a measurement (state 2), which the next poll finds done (3)
                if (op == CMD_MODE_SET) put(cmd, p[0] == 0 ? 2 : p[0]);
                else if (values.get(cmd)[0] == 2) put(cmd, 3);
                if (op == CMD_MODE_GET) break;
                return null;
            case CMD_ID_PLAY:
                if (op == CMD_MODE_GET) break;
                if (p[0] == 1 && banks[p[1]] == null) return new byte[]{2};
                values.put(cmd, p);
                return new byte[]{0};
            case CMD_ID_REC:
                if (op == CMD_MODE_GET) break;
                if (p[0] == 1) {
                    played.clear();
                    recStart = SystemClock.uptimeMillis();
                } else if (values.get(cmd)[0] == 1) {
                    banks[values.get(cmd)[1]] = smf();
                }
                values.put(cmd, p);
                return new byte[]{0};
            case CMD_ID_ERASE:
                banks[p[0]] = null;
                return new byte[]{0};
            case CMD_ID_REC_UP_START:
                upData = banks[p[0]] == null ? new byte[0] : banks[p[0]];
                upLast = 0;
                int size = upData.length;
                return new byte[]{0, (byte) (size >> 16), (byte) (size >> 12 & 15), (byte) (size >> 8 & 15),
                        (byte) (size >> 4 & 15), (byte) (size & 15)};
            case CMD_ID_REC_UP_DATA2:
                upLast = block(p[0], upLast);
                byte[] up = new byte[41];
                up[0] = p[0];
                for (int i = 0; i < 35; i++) {
                    int b = upLast * 35 + i < upData.length ? upData[upLast * 35 + i] & 0xff : 0;
                    up[1 + i] = (byte) (b & 0x7f);
                    up[36 + i / 7] |= (byte) ((b >> 7) << (i % 7));
                }
                return up;
            case CMD_ID_REC_DL_START:
                dlBank = p[0];
                dlData = new byte[p[1] << 16 | p[2] << 12 | p[3] << 8 | p[4] << 4 | p[5]];
                dlLast = 0;
                return new byte[]{0};
            case CMD_ID_REC_DL_DATA2:
                dlLast = block(p[0], dlLast);
                for (int i = 0; i < 35 && dlLast * 35 + i < dlData.length; i++) {
                    dlData[dlLast * 35 + i] = (byte) (p[1 + i] | ((p[36 + i / 7] >> (i % 7)) & 1) << 7);
                }
                return new byte[]{0};
            case CMD_ID_REC_DL_END:
                banks[dlBank] = dlData;
                return new byte[]{0};
            case CMD_ID_REC_UP_END:
                return new byte[]{0};
            case CMD_ID_FACT_RST:
                reset();
                return ACK;
            case CMD_ID_VERSION:
                return VERSION.getBytes();
            case CMD_ID_HARD_INFO:
                return new byte[]{(byte) boxType, 0};
            case CMD_ID_ALL:
                return null;
        }
        if (op == CMD_MODE_GET) return values.get(cmd);
        values.put(cmd, p);
        return null;
    }

    /** The absolute block number of a block index sent mod 128, given the last block used. */
    private static int block(int index, int last) {
        int b = last - (last & 127) + index;
        return b < last ? b + 128 : b;
    }

    /** The keys played since recording started, as a format-0 standard MIDI file (1 tick = 1 ms). */
    private byte[] smf() {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        long last = recStart;
        for (long[] e : played) {
            int delta = (int) (e[0] - last);
            last = e[0];
            byte[] vlq = new byte[5];
            int i = 4;
            vlq[i] = (byte) (delta & 0x7f);
            while ((delta >>= 7) > 0) vlq[--i] = (byte) (0x80 | (delta & 0x7f));
            track.write(vlq, i, 5 - i);
            track.write(0x90);
            track.write((int) e[1]);
            track.write((int) e[2]);
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0}, 0, 4);
        int n = track.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // MThd: length 6, format 0, one track, 500 ticks a quarter note (1 ms a tick at 120 bpm)
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xf4,
                'M', 'T', 'r', 'k', (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
        file.write(head, 0, head.length);
        file.write(track.toByteArray(), 0, n);
        return file.toByteArray();
    }

    private void put(int cmd, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
        values.put(cmd, b);
    }

    /** The start state: the values Globals.reset() gives the app, in the box's own encoding. */
    private void reset() {
        values.clear();
        put(CMD_ID_TONE, 0);
        put(CMD_ID_REVERB, 0, 1);
        put(CMD_ID_EFFECT, 0, 1);
        put(CMD_ID_TRANSP, 64);
        put(CMD_ID_EQ, 0, 10, 10, 10, 10);
        put(CMD_ID_SOUND_PRESET, 0);
        put(CMD_ID_METRO, 0, 7, 8, 3, 7);
        put(CMD_ID_DEMO, 0, 0);
        put(CMD_ID_DEMO_VOL, 11);
        put(CMD_ID_PLAY, 0, 0);
        put(CMD_ID_PLAY_VOL, 11);
        put(CMD_ID_TRANSP_PLAY, 64);
        put(CMD_ID_PLAY_SPEED, 5);
        put(CMD_ID_REC, 0, 0);
        put(CMD_ID_TOUCH, 3);
        put(CMD_ID_CONTHITS, 9);
        put(CMD_ID_BK_KEY_VOL, 5);
        put(CMD_ID_TUNING, 26);
        put(CMD_ID_REALTIME_ADJ, 1);
        put(CMD_ID_DUMPER, 1);
        put(CMD_ID_KEY_DEPTH, 2);
        put(CMD_ID_KEY_DEPTH_UPPER, 1);
        put(CMD_ID_NOTE_PAIR, 0);
        put(CMD_ID_MIDI_IN_PORT, 0);
        put(CMD_ID_PANEL_LED, 7);
        put(CMD_ID_PIANO_TYPE, 0);
        put(CMD_ID_TUNE_MODE, 0);
        put(CMD_ID_PLAYER, 0);
        put(CMD_ID_PLAYER_TIMING, 0);
        put(CMD_ID_PLAYER_MIN_VOL, 15);
        for (int k = 0; k < 88; k++) {
            put(CMD_ID_EACH_KEY_VOL << 8 | k, k, 5);
            put(CMD_ID_TUNE_CURVE << 8 | k, 0, k, 0, 0);
        }
        for (int i = 0; i < 3; i++) put(CMD_ID_PEDAL << 8 | i, 1, 50);
        for (int n = 0; n < 8; n++) {
            byte[] row = soundPresetDefault[n];
            presets[n] = new byte[][]{{row[0]}, {row[2], row[3]},
                    row[4] == 0 ? new byte[]{0, 1} : new byte[]{row[5], row[6]},
                    {row[8]}, Arrays.copyOfRange(row, 9, 14)};
        }
        Arrays.fill(banks, null);
        played.clear();
    }
}
