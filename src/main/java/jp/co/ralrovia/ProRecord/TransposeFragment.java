/*
 * Lets the user switch a transpose mode on or off and pick a transpose level on a seek bar. Both
 * values are stored in the application-wide Globals object, and whenever mBleMidi.status() is
 * non-null the value is also sent through MidiCommand.transposeSet. onCreateView sets up the
 * switch, seek bar and label from the stored state before it attaches their listeners. It also
 * registers a local broadcast receiver that shows or hides the BLE icon, and onDestroyView
 * unregisters it and turns the up button back off. The level is a byte where 64 is shown as 0, so
 * seek bar progress 0..48 maps to levels 40..88, shown as -24..+24.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TransposeFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Globals globals;
    private BleMidi mBleMidi;
    private View mView;

    public static TransposeFragment newInstance(String param1, String param2) {
        TransposeFragment fragment = new TransposeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TransposeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mView = inflater.inflate(R.layout.fragment_transpose, container, false);


        // The BLE icon starts from the current status here; later connection changes arrive
        // through mMessageReceiver.
        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {    // 接続済み
            mView.findViewById(R.id.transpose_imageView_ble).setVisibility(View.VISIBLE);
        } else {                            // 未接続
            mView.findViewById(R.id.transpose_imageView_ble).setVisibility(View.GONE);
        }
        // Broadcastを登録
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));

        setHasOptionsMenu(true);

        // globals must be set before the switch and seek bar below read transpose and
        // transposeLevel from it.
        globals = (Globals) getActivity().getApplication();

        // The initial checked state is set before the listener is attached, so opening the screen
        // sends nothing to the device.
        CompoundButton s = mView.findViewById(R.id.transpose_switch);
        if (globals.transpose == 1) {
            s.setChecked(true);
        } else {
            s.setChecked(false);
            mView.findViewById(R.id.transpose_level_header).setVisibility(View.GONE);
            mView.findViewById(R.id.transpose_level_area).setVisibility(View.GONE);
        }
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {    // 升段モード On
                    mView.findViewById(R.id.transpose_level_header).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.transpose_level_area).setVisibility(View.VISIBLE);

                    globals.transpose = 1;
                    if (mBleMidi.status() != null) {    // 接続済み
                        MidiCommand mc = new MidiCommand();
                        mc.transposeSet(mBleMidi, globals.transposeLevel);
                    }
                } else {    // 升段モード Off
                    mView.findViewById(R.id.transpose_level_header).setVisibility(View.GONE);
                    mView.findViewById(R.id.transpose_level_area).setVisibility(View.GONE);

                    // Turning the mode off sends 64, the level shown as 0, but leaves
                    // globals.transposeLevel as it was, so switching on again resends the stored
                    // level.
                    globals.transpose = 0;
                    if (mBleMidi.status() != null) {    // 接続済み
                        MidiCommand mc = new MidiCommand();
                        mc.transposeSet(mBleMidi, (byte) 64);
                    }
                }
            }
        });

        SeekBar seekBar = mView.findViewById(R.id.transpose_seekBar);
        // Progress 0..48 plus 40 gives levels 40..88, so a stored level of 64 sets progress 24,
        // the middle. Progress is set before the listener is attached, so this does not fire it.
        seekBar.setMax(48);
        seekBar.setProgress(globals.transposeLevel - 40);
        TextView tv = mView.findViewById(R.id.transpose_textView_level);
        // Levels above 64 get the plus text in front, and lower levels keep the minus sign of the
        // negative difference: 70 shows plus then 6, 58 shows -6 and 64 shows 0.
        if (globals.transposeLevel > 64) {
            tv.setText(getString(R.string.plus) + String.valueOf(globals.transposeLevel - 64));
        } else {
            tv.setText(String.valueOf(globals.transposeLevel - 64));
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs on every step while dragging but only updates the stored level and the
                // label; the device gets the value once, when the touch ends in
                // onStopTrackingTouch.
                globals.transposeLevel = (byte) (i + 40);

                TextView tv = mView.findViewById(R.id.transpose_textView_level);
                if (globals.transposeLevel > 64) {
                    tv.setText(getString(R.string.plus) + String.valueOf(globals.transposeLevel - 64));
                } else {
                    tv.setText(String.valueOf(globals.transposeLevel - 64));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBleMidi.status() != null) {    // 接続済み
                    MidiCommand mc = new MidiCommand();
                    mc.transposeSet(mBleMidi, globals.transposeLevel);
                }
            }
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes every item already in the menu, so this screen shows no options.
        menu.clear();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing Connect extra counts as disconnected. mView is valid here only because the
            // receiver is registered in onCreateView and unregistered in onDestroyView.
            boolean flag = intent.getBooleanExtra("Connect", false);
            if (flag) {
                mView.findViewById(R.id.transpose_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.transpose_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Broadcastを解除
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // Undoes the up button enabled in onCreateView.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }
}
