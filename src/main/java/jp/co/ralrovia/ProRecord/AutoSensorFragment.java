/*
 * Settings screen for a single on/off auto sensor value, kept as a byte in the Application's
 * Globals. The switch edits a working copy, mTempAutoSensor, and each flip is sent straight to the
 * BLE MIDI device through MidiCommand.autoSensorSet whenever BleMidi reports a device. The Done
 * menu item commits the copy to Globals, asks the device to save all settings and pops the back
 * stack. Leaving any other way makes onDestroyView resend the unchanged Globals value, which
 * undoes the preview. A local "BLE_MIDI" broadcast receiver lives exactly as long as the view and
 * shows or hides the connection icon.
 */
package jp.co.ralrovia.ProRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * A simple {@link Fragment} subclass.
 */
public class AutoSensorFragment extends Fragment {
    private CompoundButton mCompoundButton;
    /**
     * Working copy of the setting, where 0 is off and 1 is on. It differs from globals.autoSensor
     * only between a switch change and Done, and onDestroyView uses that difference to decide
     * whether to undo.
     */
    private byte mTempAutoSensor;
    private BleMidi mBleMidi;
    Globals globals;
    private View mView;

    /**
     * Follows connection changes while the view exists; an intent without the "Connect" extra
     * counts as disconnected because the default is false.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.auto_sensor_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.auto_sensor_imageView_ble).setVisibility(View.GONE);
            }
        }
    };
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Puts both strings in the fragment's arguments under ARG_PARAM1 and ARG_PARAM2, so they
     * survive the system recreating the fragment.
     */
    public static AutoSensorFragment newInstance(String param1, String param2) {
        AutoSensorFragment fragment = new AutoSensorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tab bar is hidden and the up arrow enabled on every view creation, so this screen
        // always shows without bottom navigation.
        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.navigation);
        bottomNavigationView.setVisibility(View.GONE);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the layout for this fragment
        mView =  inflater.inflate(R.layout.fragment_auto_sensor, container, false);

        // BLE接続表示
        mBleMidi = BleMidi.getInstance();
        // A non-null status() is treated as connected; the icon starts from that, and the receiver
        // keeps it current afterwards.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.auto_sensor_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.auto_sensor_imageView_ble).setVisibility(View.GONE);
        }
        // Registered once per view and unregistered in onDestroyView, so rebuilding the view does
        // not stack receivers.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("BLE_MIDI"));

        globals = (Globals)getActivity().getApplication();
        setHasOptionsMenu(true);
        // Edits stay in this copy until Done; the Globals value remains the last committed
        // setting.
        mTempAutoSensor = globals.autoSensor;

        mCompoundButton = mView.findViewById(R.id.auto_sensor_switch);
        if (mTempAutoSensor == 0) {
            mCompoundButton.setChecked(false);
        } else {
            mCompoundButton.setChecked(true);
        }

        // The label and checked state are set before the listener is attached, so opening the
        // screen sends no command to the device.
        setAutoSensorLevelText(mTempAutoSensor);
        mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTempAutoSensor = 1;
                    setAutoSensorLevelText(mTempAutoSensor);
                } else {
                    mTempAutoSensor = 0;
                    setAutoSensorLevelText(mTempAutoSensor);
                }
                // Live preview: the new value is sent only while a device is connected. When none
                // is, only the label changes, and Done still commits it.
                if (mBleMidi.status() != null) {
                    MidiCommand c = new MidiCommand();
                    c.autoSensorSet(mBleMidi, mTempAutoSensor);
                }
            }
        });

        return mView;
    }

    /**
     * Only 1 gives the "On (Default)" label; 0 and any other value show Off.
     */
    private void setAutoSensorLevelText(byte auto) {
        // 0:Off,
        if (auto == 1) {
            mCompoundButton.setText(getString(R.string.ON)+ " (" + getString(R.string.Default) + ")");
        } else {
            mCompoundButton.setText(getString(R.string.OFF));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // If Done was not pressed after a change, the temporary value differs from Globals, so the
        // stored value is resent to undo the preview. After Done both match and nothing is sent.
        if ((globals.autoSensor != mTempAutoSensor) && (mBleMidi.status() != null)) {
            // 画面から抜けるときに送信
            MidiCommand c = new MidiCommand();
            c.autoSensorSet(mBleMidi, globals.autoSensor);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves the Done item, id 0, as the only action in the bar for this
        // screen.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any selection counts as handled, whatever its id.
        int id = item.getItemId();

        if (id == 0) {
            // 設定値をグローバル変数に格納
            if (globals.autoSensor != mTempAutoSensor) {
                globals.autoSensor = mTempAutoSensor;
                // allSave runs only when the value changed and a device is connected. When
                // disconnected, Globals is still updated, but the device is not told to save.
                if (mBleMidi.status() != null) {
                    MidiCommand c = new MidiCommand();
                    c.allSave(mBleMidi);
                }
            }
            // Fragmentを前に戻す
            getFragmentManager().popBackStack();
        }

        return true;
    }

}
