/*
 * Edits a level for each of 88 keys, from -5 to +5, and sends each change to a BLE MIDI device.
 * Editing works on globals.tempEachKey, a copy of the saved globals.eachKey taken when the view is
 * created. The seek bar moves the shared cursor globals.keyPosi, and the graph view reads both
 * fields and is invalidated after every change. Local broadcasts show or hide the connection icon
 * and move the cursor when the device reports a key. Done commits the copy and asks the device to
 * save everything; leaving any other way sends the saved levels back for keys that differ.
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
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class IndividualKeyFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View mView;
    private SeekBar mSeekBar;
    private TextView mTextViewKeyNumber;
    private TextView mTextViewLevel;
    private Button mButtonPlus;
    private Button mButtonMinus;

    private BleMidi mBleMidi;

    /**
     * Application object shared with the graph views; it holds eachKey (saved levels), tempEachKey
     * (levels being edited) and keyPosi (selected key, 0 to 87).
     */
    Globals globals;

    /**
     * Graph that draws from globals and has no listener of its own, so every change here must call
     * invalidate on it.
     */
    private View mViewGraph;

    /**
     * Builds the fragment with the two strings stored in its argument bundle under ARG_PARAM1 and
     * ARG_PARAM2.
     */
    public static IndividualKeyFragment newInstance(String param1, String param2) {
        IndividualKeyFragment fragment = new IndividualKeyFragment();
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


    /**
     * Shows the connection icon when a BLE_MIDI broadcast carries Connect true, and hides it
     * otherwise, including when the extra is absent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean received = intent.getBooleanExtra("Connect", false);
            if (received) {
                mView.findViewById(R.id.individual_key_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.individual_key_imageView_ble).setVisibility(View.GONE);
            }
        }
    };


    /**
     * Moves the cursor to the key index in a KEY_SELECT broadcast, or 0 if absent. setProgress
     * clamps to 0..87 and fires the seek bar listener only when the value changes; the listener
     * then updates keyPosi, the texts, the buttons and the graph.
     */
    private BroadcastReceiver mMessageReceiverKey = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int received = intent.getIntExtra("Key",0);

            mSeekBar.setProgress(received);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            // Hides the bottom navigation while this editor is shown.
            BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.navigation);
            bottomNavigationView.setVisibility(View.GONE);


        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        mView = inflater.inflate(R.layout.fragment_individual_key, container, false);


        // BLE_MIDI
        mBleMidi = BleMidi.getInstance();
        // A non-null status() is taken as a live connection throughout this class.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.individual_key_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.individual_key_imageView_ble).setVisibility(View.GONE);
        }


        // BLE_MIDIステータス受信
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(
                mMessageReceiver,
                new IntentFilter("BLE_MIDI")
        );


        // globals
        globals = (Globals) getActivity().getApplication();

        setHasOptionsMenu(true);


        // Start editing from the saved levels; this copy must happen before the texts, buttons and
        // graph below read tempEachKey.
        int cnt;
        for (cnt = 0; cnt < 88; cnt++) {
            globals.tempEachKey[cnt] = globals.eachKey[cnt];
        }
        // The cursor starts on the first key, matching the seek bar progress of 0 set below.
        globals.keyPosi = 0;


        // Graph
        mViewGraph = mView.findViewById(R.id.individual_key_graph);

        // SeekBar
        mSeekBar = mView.findViewById(R.id.individual_key_seekBar);
        // Progress 0..87 maps one-to-one onto key indices. The listener is attached after
        // setProgress(0), so it does not fire here, and the first texts and button states are set
        // by hand further down.
        mSeekBar.setMax(87);
        mSeekBar.setProgress(0);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Selecting a key refreshes its label and level, and enables each button unless
                // the level already sits at that button's limit; for example, level 5 disables
                // plus only.
                globals.keyPosi = progress;
                setIndividualKeyNumberText(globals.keyPosi);
                setIndividualKeyLevelText(globals.tempEachKey[globals.keyPosi]);

                // 上下ボタンのとき
                if (globals.tempEachKey[globals.keyPosi] == 5) {
                    mButtonPlus.setEnabled(false);
                } else {
                    mButtonPlus.setEnabled(true);
                }
                if (globals.tempEachKey[globals.keyPosi] == -5) {
                    mButtonMinus.setEnabled(false);
                } else {
                    mButtonMinus.setEnabled(true);
                }

                // グラフの更新
                mViewGraph.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Key Number TextView
        mTextViewKeyNumber = mView.findViewById(R.id.individual_key_textView_key);
        // Initial labels for key 0, since the seek bar listener has not run.
        setIndividualKeyNumberText(globals.keyPosi);

        // Key Level TextView
        mTextViewLevel = mView.findViewById(R.id.individual_key_textView_level);
        setIndividualKeyLevelText(globals.tempEachKey[globals.keyPosi]);


        // ボリューム +
        mButtonPlus = mView.findViewById(R.id.individual_key_button_plus);
        // Buttons start enabled, so only the limit for key 0 has to be applied here.
        if (globals.tempEachKey[globals.keyPosi] == 5) {
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus is disabled at 5, so the level cannot pass 5. Reaching -4 means the level
                // just left -5, so minus is enabled again.
                globals.tempEachKey[globals.keyPosi]++;

                // 上下ボタンのとき
                if (globals.tempEachKey[globals.keyPosi] == 5) {
                    mButtonPlus.setEnabled(false);
                } else if (globals.tempEachKey[globals.keyPosi] == -4) {
                    mButtonMinus.setEnabled(true);
                }

                // グラフの更新
                mViewGraph.invalidate();


                // The device gets level + 5, which maps -5..+5 onto 0..10; for example, level -2
                // is sent as 3. Without a connection only the local copy changes.
                if (mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.eachKeySet(mBleMidi, (byte)(globals.keyPosi), (byte)(globals.tempEachKey[globals.keyPosi] + 5));
                }

                setIndividualKeyLevelText(globals.tempEachKey[globals.keyPosi]);
            }
        });


        // ボリューム -
        mButtonMinus = mView.findViewById(R.id.individual_key_button_minus);
        if (globals.tempEachKey[globals.keyPosi] == -5) {
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the plus button: minus is disabled at -5, and reaching 4 means the
                // level just left 5, so plus is enabled again.
                globals.tempEachKey[globals.keyPosi]--;

                // 上下ボタンのとき
                if (globals.tempEachKey[globals.keyPosi] == -5) {
                    mButtonMinus.setEnabled(false);
                } else if (globals.tempEachKey[globals.keyPosi] == 4) {
                    mButtonPlus.setEnabled(true);
                }

                // グラフの更新
                mViewGraph.invalidate();


                // Same encoding as the plus button, level + 5, so -5 is sent as 0.
                if (mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.eachKeySet(mBleMidi, (byte)(globals.keyPosi), (byte)(globals.tempEachKey[globals.keyPosi] + 5));
                }

                setIndividualKeyLevelText(globals.tempEachKey[globals.keyPosi]);
            }
        });


        // Key Select
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(
                mMessageReceiverKey,
                new IntentFilter("KEY_SELECT")
        );

        // The key receiver is registered only after the seek bar and buttons are assigned, because
        // it drives the seek bar listener that uses them. Key detection on the device stays on
        // until onDestroyView turns it off.
        mBleMidi.keyDetect(true);


        return mView;
    }


    /**
     * Level 0 gets the Default string resource appended to mark the unchanged setting. Other
     * levels show the number alone, with a minus sign when negative.
     */
    private void setIndividualKeyLevelText(byte level) {
        if (level == 0) {
            mTextViewLevel.setText(String.valueOf(level) + " (" + getString(R.string.Default) + ")");
        } else {
            mTextViewLevel.setText(String.valueOf(level));
        }
    }

    /**
     * Shows the label Constants.keyNumber holds for index posi, which must be within 0..87.
     */
    private void setIndividualKeyNumberText(int posi) {
        mTextViewKeyNumber.setText(Constants.keyNumber[posi]);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Receivers are unregistered through the same context they were registered with, so
        // broadcasts stop reaching views of a destroyed layout.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiverKey);

        mBleMidi.keyDetect(false);
        // Restore unsaved key levels on the device
        // After Done, eachKey already equals tempEachKey and nothing is sent. Otherwise each key
        // changed in this visit goes back to its saved level on the device. A byte counter is
        // enough, since 88 is below Byte.MAX_VALUE.
        byte cnt;
        for (cnt = 0; cnt < 88; cnt++) {
            if (globals.eachKey[cnt] != globals.tempEachKey[cnt]) {
                if(mBleMidi.status() != null){
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.eachKeySet(mBleMidi, cnt, (byte)(globals.eachKey[cnt] + 5));
                }
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Replaces any items already in the menu with a single Done action, id 0, which
        // onOptionsItemSelected handles.
        menu.clear();
        MenuItem item;
        item = menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Finds the first key whose edited level differs from the saved one, copies that key
            // and every later one into eachKey (earlier keys are already equal), and sends one
            // allSave if connected. For example, if only keys 10 and 40 changed, the copy runs
            // from 10 to 87. With no change nothing is sent. Popping the back stack then runs
            // onDestroyView, which finds the arrays equal and sends nothing more.
            case 0:
                int cnt;
                for (cnt = 0; cnt < 88; cnt++) {
                    if (globals.eachKey[cnt] != globals.tempEachKey[cnt]) {
                        int cnt2;
                        for (cnt2 = cnt; cnt2 < 88; cnt2++) {
                            globals.eachKey[cnt2] = globals.tempEachKey[cnt2];
                        }

                        if(mBleMidi.status() != null){
                            MidiCommand midiCommand = new MidiCommand();
                            midiCommand.allSave(mBleMidi);
                        }
                        break;
                    }
                }

                getFragmentManager().popBackStack();
                return true;

        }
        // Any other item is reported as handled without further action.
        return true;
    }
}
