/*
 * Dialog that lists nearby BLE devices advertising under one fixed name and lets the user connect
 * to or disconnect from one through the BleMidi singleton. Opening it seeds the list with the
 * already connected device and starts a low-latency scan whose results feed the list adapter. It
 * also registers a "BLE_MIDI" receiver whose connect and disconnect broadcasts update the shared
 * fields mConnectDone, mNewConnection and connectDevice. The adapter reads those fields to label
 * the chosen row as connecting or connected. OK reports the device name or an unconnected text to
 * the target fragment with RESULT_OK. Dismissal stops the scan, removes the receiver and reports
 * RESULT_FIRST_USER if a connection was made meanwhile.
 */
package jp.co.ralrovia.ProRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 */
public class BleDialogFragment extends DialogFragment {
    final static UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner scanner = null;
    /**
     * Rows are kept in discovery order; a row's position is the index used to pick the device on
     * tap.
     */
    private ListAdapter mLeDeviceListAdapter = new ListAdapter();
    /**
     * The device the user last chose, or the one connected when the dialog opened; it becomes null
     * after a disconnect. Rows are compared to it by reference.
     */
    private BluetoothDevice connectDevice;
    private BleMidi mBleMidi;
    /**
     * True once a connection is confirmed: at open when a device is already connected, or on a
     * Connect broadcast. While it is false, the chosen row reads as connecting.
     */
    private boolean mConnectDone;
    /**
     * Set only by a Connect broadcast during this dialog, and read in onDismiss to report that
     * connection.
     */
    private boolean mNewConnection;

    Globals globals;

    /**
     * onCreateDialog calls it too, because scanLeDevices reads mBluetoothAdapter and a dialog the
     * system recreates (after a rotation) has no caller to set it.
     */
    public void setBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = ((BluetoothManager) Globals.getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
    }

    // *********************************************************************************************
    // Dialog Fragment Setting
    // *********************************************************************************************
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        globals = (Globals)getActivity().getApplication();

        mBleMidi = BleMidi.getInstance();
        // Cleared here so onDismiss reports only a connection made while this dialog is open.
        mNewConnection = false;
        connectDevice = mBleMidi.status();
        // An already connected device is listed first and marked done, so its row reads as
        // connected before the scan reports anything.
        if (connectDevice != null) {
            mConnectDone = true;
            mLeDeviceListAdapter.addDevice(connectDevice);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
        setBluetoothAdapter();
        // The scan reads mBluetoothAdapter, so the adapter must be set first.
        scanLeDevices();

        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("BLE_MIDI"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Bluetooth MIDI Device")
                .setSingleChoiceItems(mLeDeviceListAdapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example with rows A and B while connected to A: tapping B is ignored
                        // because mConnectDone is true, and tapping A disconnects. After that,
                        // tapping B starts a connection, and B shows as connecting until the
                        // Connect broadcast arrives.
                        if (connectDevice != mLeDeviceListAdapter.getDevice(which)) {
                            // ラジオボタンが変更された場合
                            if (mConnectDone) {
                                // 既に接続処理済みの場合
                                return;
                            }
                            mConnectDone = false;
                            // 新たな選択をConnect
                            mBleMidi.connect(Globals.getContext(), mLeDeviceListAdapter.getDevice(which));
                            connectDevice = mLeDeviceListAdapter.getDevice(which);
                        } else {
                            // *** 選択されたものをクリックした場合、切断 ***
                            mConnectDone = false;
                            // Tapping the chosen row disconnects it, whether it was connected or
                            // still connecting.
                            mBleMidi.disconnect();
                            connectDevice = null;
                        }
                        // Refresh so the row labels match the new connectDevice and flag.
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Fragment fragment = getTargetFragment();
                        // Without a target fragment, nothing is reported.
                        if (fragment == null) {
                            return;
                        }
                        String stringMsg = "";
                        // The name is reported only for a confirmed connection; a device that is
                        // still connecting reports the unconnected text.
                        if (mConnectDone) {
                            if (connectDevice != null) {
                                stringMsg = connectDevice.getName();
                            } else {
                                stringMsg = getString(R.string.Unconnected);
                            }
                        } else {
                            stringMsg = getString(R.string.Unconnected);
                        }
                        Intent intent = new Intent();
                        intent.putExtra(Intent.EXTRA_TEXT, stringMsg);
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                    }
                });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // scanner was set when the dialog was created, so the scan started there is stopped on
        // every dismissal.
        scanner.stopScan(mLeScanCallback);
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // A connection made while the dialog was open is reported with RESULT_FIRST_USER and
        // empty text, which the target can tell apart from the OK button's RESULT_OK (-1).
        if ((mBleMidi.status() != null) && mNewConnection) {
            Fragment fragment = getTargetFragment();
            if (fragment == null) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_TEXT, "");
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, intent);
        }
    }

    // *********************************************************************************************
    // BLE処理
    // *********************************************************************************************
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Repeated results for one device add no new row, because addDevice skips devices
            // already listed; the list is still refreshed each time.
            mLeDeviceListAdapter.addDevice(result.getDevice());
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connect marks the current choice as connected and records a new connection for
            // onDismiss. Any other broadcast clears the choice, so no row keeps a status label.
            if (intent.getBooleanExtra("Connect", false)) {
                mConnectDone = true;
                mNewConnection = true;
                mLeDeviceListAdapter.notifyDataSetChanged();
            } else {
                mConnectDone = false;
                connectDevice = null;
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    private void scanLeDevices() {
        scanner = mBluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        // Only advertisements carrying this exact device name are reported.
        filters.add(new ScanFilter.Builder().setDeviceName("ProRecord").build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, mLeScanCallback);
    }

    // *********************************************************************************************
    // リストアダプターの設定
    // *********************************************************************************************
    private class ListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices;

        public ListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
        }

        public void addDevice(BluetoothDevice device) {
            // contains compares with BluetoothDevice.equals, so the same device seen in another
            // scan result is not added twice.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position serves as the id, because rows are only appended and never reordered.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so only new rows are inflated and
            // searched.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                holder = new ViewHolder();
                holder.text = view.findViewById(android.R.id.text1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(position);
            final String text = device.getName();
            // A device with a null or empty name shows the unknown device text, with no status
            // label even when chosen.
            if (text != null && text.length() > 0) {
                // Reference comparison with connectDevice; the suffix is Connected or Connecting
                // according to mConnectDone.
                if (device == connectDevice) {
                    if (mConnectDone) {
                        holder.text.setText(text + " " + getString(R.string.Connected));
                    } else {
                        holder.text.setText(text  + " " + getString(R.string.Connecting));
                    }
                } else {
                    holder.text.setText(text);
                }
            } else {
                holder.text.setText(getString(R.string.Unknown_device));
            }
            return view;
        }
    }

    /**
     * Caches the row's text view so getView avoids findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView text;
    }
}
