/*
 * Shows a four-band equalizer screen whose sliders, preset radio buttons and flat button edit the
 * band levels kept in the shared Globals application object, and send them to the device over
 * BleMidi through MidiCommand.eqSet. Each band is a slider step from 0 to 20, mapped to -10 to +10
 * dB, with 10 meaning 0 dB. The live levels are globals.lowEq, lmidEq, hmidEq and highEq, while
 * globals.eqPreset holds one row per selection, and row 0 is the user setting. Moving a slider
 * while a preset is selected copies that preset into row 0 and switches to User, so a preset is
 * only ever edited through the user row. A local broadcast receiver, registered in onCreateView
 * and removed in onDestroyView, keeps the connection icon in step with the link state.
 */
package jp.co.ralrovia.ProRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EqalizerFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The currently selected radio button. The checked-change listener turns it back to blue, then
     * points this field at the newly checked button and paints that one white.
     */
    private RadioButton mRadioButton;
    
    /**
     * The dB labels and sliders for the four bands, all looked up in onCreateView.
     */
    private TextView mTextViewHigh, mTextViewHmid, mTextViewLmid, mTextViewLow;
    private SeekBar SeekBarLow, SeekBarHigh, SeekBarLmid, SeekBarHmid;

    /**
     * Root of the inflated layout, kept so that listeners and the receiver can look up views after
     * onCreateView returns.
     */
    private View mView;
    /**
     * Shared BLE link. Throughout this class a non-null status() is treated as connected, and it
     * is checked before any command is sent.
     */
    private BleMidi mBleMidi;
    /**
     * Application object that holds the live band levels, the selected preset number eqNum and the
     * eqPreset table. It outlives this fragment, so the values carry over between visits to the
     * screen.
     */
    Globals globals;

    public EqalizerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EqalizerFragment.
     */
    public static EqalizerFragment newInstance(String param1, String param2) {
        // Stores both strings in the arguments bundle under ARG_PARAM1 and ARG_PARAM2, so they
        // travel with the fragment when it is re-created.
        EqalizerFragment fragment = new EqalizerFragment();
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
     * Shows a slider step as signed dB relative to step 10. For example, 13 gives "+3 dB", 10
     * gives "0 dB" and 4 gives "-6 dB". Only values above 10 get an explicit plus sign, because
     * negative results already carry their minus.
     */
    void setTextDb(TextView tv, byte data) {
        if (data > 10)
            tv.setText("+" + String.valueOf(data - 10) + " " + getString(R.string.dB));
        else
            tv.setText(String.valueOf(data - 10) + " " + getString(R.string.dB));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Turns on the up arrow while this screen is shown; onDestroyView turns it off again.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_eqalizer, container, false);

        mBleMidi = BleMidi.getInstance();
        // Sets the icon from the link state at creation time. Later changes arrive through
        // mMessageReceiver.
        if (mBleMidi.status() != null)
            mView.findViewById(R.id.eq_imageView_ble).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.eq_imageView_ble).setVisibility(View.GONE);
        // This registration is undone in onDestroyView. The receiver writes into mView, so it must
        // not stay registered past the view's lifetime.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // Required for onCreateOptionsMenu to be called, which is where the menu is cleared.
        setHasOptionsMenu(true);

        globals = (Globals)getActivity().getApplication();

        // eqNum 0 is the user setting, kept in eqPreset[0] as {low, lmid, hmid, high}
        mTextViewLow = mView.findViewById(R.id.eq_textView_low);
        setTextDb(mTextViewLow, globals.lowEq);
        SeekBarLow = mView.findViewById(R.id.eq_seekBar_low);
        // The 21 steps, 0 to 20, cover -10 to +10 dB as setTextDb displays them.
        SeekBarLow.setMax(20);
        // No listener is attached yet, so this initial setProgress changes nothing in globals.
        SeekBarLow.setProgress(globals.lowEq);
        SeekBarLow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs on every reported change, including setProgress calls made by the radio and
                // flat-button handlers. That keeps the live level in globals following the slider.
                globals.lowEq = (byte)i;
                setTextDb(mTextViewLow, globals.lowEq);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The device is updated only when the finger lifts, not on every step. With User
                // selected, all four current levels are sent together.
                if (globals.eqNum == 0) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                    }
                }
                else {
                    // A preset is being edited. Row 0 becomes a copy of that preset with only the
                    // low band replaced: for example, preset {12,10,8,10} with low dragged to 15
                    // gives row 0 = {15,10,8,10}.
                    globals.eqPreset[0][0] = globals.lowEq;
                    globals.eqPreset[0][1] = globals.eqPreset[globals.eqNum][1];
                    globals.eqPreset[0][2] = globals.eqPreset[globals.eqNum][2];
                    globals.eqPreset[0][3] = globals.eqPreset[globals.eqNum][3];
                    // Checking User fires the radio listener. That listener sets eqNum to 0, loads
                    // row 0 into the live levels and sliders, and sends the values if connected.
                    RadioButton radioButton = mView.findViewById(R.id.eq_radioButton1);
                    radioButton.setChecked(true);
                }
            }
        });
        mTextViewLmid = mView.findViewById(R.id.eq_textView_lmid);
        setTextDb(mTextViewLmid, globals.lmidEq);
        SeekBarLmid = mView.findViewById(R.id.eq_seekBar_lmid);
        SeekBarLmid.setMax(20);
        SeekBarLmid.setProgress(globals.lmidEq);
        SeekBarLmid.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                globals.lmidEq = (byte)i;
                setTextDb(mTextViewLmid, globals.lmidEq);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (globals.eqNum == 0) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                    }
                }
                else {
                    // Same as for the low band, except that the lmid column takes the slider
                    // value.
                    globals.eqPreset[0][0] = globals.eqPreset[globals.eqNum][0];
                    globals.eqPreset[0][1] = globals.lmidEq;
                    globals.eqPreset[0][2] = globals.eqPreset[globals.eqNum][2];
                    globals.eqPreset[0][3] = globals.eqPreset[globals.eqNum][3];
                    RadioButton radioButton = mView.findViewById(R.id.eq_radioButton1);
                    radioButton.setChecked(true);
                }
            }
        });
        mTextViewHmid = mView.findViewById(R.id.eq_textView_hmid);
        setTextDb(mTextViewHmid, globals.hmidEq);
        SeekBarHmid = mView.findViewById(R.id.eq_seekBar_hmid);
        SeekBarHmid.setMax(20);
        SeekBarHmid.setProgress(globals.hmidEq);
        SeekBarHmid.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                globals.hmidEq = (byte)i;
                setTextDb(mTextViewHmid, globals.hmidEq);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (globals.eqNum == 0) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                    }
                }
                else {
                    // Same as for the low band, except that the hmid column takes the slider
                    // value.
                    globals.eqPreset[0][0] = globals.eqPreset[globals.eqNum][0];
                    globals.eqPreset[0][1] = globals.eqPreset[globals.eqNum][1];
                    globals.eqPreset[0][2] = globals.hmidEq;
                    globals.eqPreset[0][3] = globals.eqPreset[globals.eqNum][3];
                    RadioButton radioButton = mView.findViewById(R.id.eq_radioButton1);
                    radioButton.setChecked(true);
                }
            }
        });
        mTextViewHigh = mView.findViewById(R.id.eq_textView_high);
        setTextDb(mTextViewHigh, globals.highEq);
        SeekBarHigh = mView.findViewById(R.id.eq_seekBar_high);
        SeekBarHigh.setMax(20);
        SeekBarHigh.setProgress(globals.highEq);
        SeekBarHigh.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                globals.highEq = (byte)i;
                setTextDb(mTextViewHigh, globals.highEq);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (globals.eqNum == 0) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                    }
                }
                else {
                    // Same as for the low band, except that the high column takes the slider
                    // value.
                    globals.eqPreset[0][0] = globals.eqPreset[globals.eqNum][0];
                    globals.eqPreset[0][1] = globals.eqPreset[globals.eqNum][1];
                    globals.eqPreset[0][2] = globals.eqPreset[globals.eqNum][2];
                    globals.eqPreset[0][3] = globals.highEq;
                    RadioButton radioButton = mView.findViewById(R.id.eq_radioButton1);
                    radioButton.setChecked(true);
                }
            }
        });

        // The initial selection is made before the listener is attached, so opening the screen
        // sends nothing to the device. Any eqNum above 2 selects the fourth button.
        final RadioGroup radioGroup = mView.findViewById(R.id.eq_radioGroup);
        if (globals.eqNum == 0)
            radioGroup.check(R.id.eq_radioButton1);
        else if (globals.eqNum == 1)
            radioGroup.check(R.id.eq_radioButton2);
        else if (globals.eqNum == 2)
            radioGroup.check(R.id.eq_radioButton3);
        else
            radioGroup.check(R.id.eq_radioButton4);
        // Highlights the current selection in white.
        mRadioButton = mView.findViewById(radioGroup.getCheckedRadioButtonId());
        mRadioButton.setTextColor(Color.WHITE);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // -1 is reported when the group's check is cleared, and in that case there is no
                // button to look up.
                if (checkId == -1) return; // if checkId is -1 then leave
                // Returns the previous selection to the unselected blue before tracking the new
                // one.
                mRadioButton.setTextColor(Color.rgb(0, 122, 255));
                mRadioButton = mView.findViewById(checkId);
                byte prevEqNum = globals.eqNum;
                // eqNum is chosen by matching the button's label text against string resources,
                // not by its id. A label that matches none of User, P1 or P2 selects 3.
                if (mRadioButton.getText().equals(getString(R.string.User)))
                    globals.eqNum = 0;
                else if (mRadioButton.getText().equals(getString(R.string.P1)))
                    globals.eqNum = 1;
                else if (mRadioButton.getText().equals(getString(R.string.P2)))
                    globals.eqNum = 2;
                else
                    globals.eqNum = 3;
                mRadioButton.setTextColor(Color.WHITE);
                // Switching to User restores the saved row 0 into the live levels.
                if (globals.eqNum == 0) {
                    globals.lowEq   = globals.eqPreset[0][0];
                    globals.lmidEq  = globals.eqPreset[0][1];
                    globals.hmidEq  = globals.eqPreset[0][2];
                    globals.highEq  = globals.eqPreset[0][3];
                }
                else {
                    // When leaving User for a preset, the live levels are first saved into row 0
                    // so they can be restored later, and then the preset's row is loaded. Moving
                    // directly between two presets skips this block; the setProgress calls below
                    // then update the live levels through onProgressChanged.
                    if (prevEqNum == 0) {
                        globals.eqPreset[0][0] = globals.lowEq;
                        globals.eqPreset[0][1] = globals.lmidEq;
                        globals.eqPreset[0][2] = globals.hmidEq;
                        globals.eqPreset[0][3] = globals.highEq;

                        globals.lowEq   = globals.eqPreset[globals.eqNum][0];
                        globals.lmidEq  = globals.eqPreset[globals.eqNum][1];
                        globals.hmidEq  = globals.eqPreset[globals.eqNum][2];
                        globals.highEq  = globals.eqPreset[globals.eqNum][3];
                    }
                }
                // Moves the sliders to the selected row. Each changed value passes through
                // onProgressChanged, which writes it into globals and refreshes its dB label.
                SeekBarLow.setProgress(globals.eqPreset[globals.eqNum][0]);
                SeekBarLmid.setProgress(globals.eqPreset[globals.eqNum][1]);
                SeekBarHmid.setProgress(globals.eqPreset[globals.eqNum][2]);
                SeekBarHigh.setProgress(globals.eqPreset[globals.eqNum][3]);

                // Every selection change is sent while connected, carrying eqNum together with the
                // four levels.
                if (mBleMidi.status() != null) {
                    MidiCommand mc = new MidiCommand();
                    mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                }
            }
        });
        // Flat sets the user row and the live levels to 10 (0 dB) on every band, whatever
        // selection is active.
        Button btn = mView.findViewById(R.id.eq_button_flat);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // 10 is 0 dB
                        globals.lowEq   = 10;
                        globals.lmidEq  = 10;
                        globals.hmidEq  = 10;
                        globals.highEq  = 10;
                        globals.eqPreset[0][0] = 10;
                        globals.eqPreset[0][1] = 10;
                        globals.eqPreset[0][2] = 10;
                        globals.eqPreset[0][3] = 10;

                        // If User is already active, the sliders and the device are updated
                        // directly. Otherwise, checking User lets the radio listener load the flat
                        // row 0 and send it.
                        if (globals.eqNum == 0) {
                        SeekBarLow.setProgress(globals.lowEq);
                        SeekBarLmid.setProgress(globals.lmidEq);
                        SeekBarHmid.setProgress(globals.hmidEq);
                        SeekBarHigh.setProgress(globals.highEq);
                        if (mBleMidi.status() != null) {
                            MidiCommand mc = new MidiCommand();
                            mc.eqSet(mBleMidi, globals.eqNum, globals.lowEq, globals.lmidEq, globals.hmidEq, globals.highEq);
                        }
                    } else {
                        RadioButton radioButton = mView.findViewById(R.id.eq_radioButton1);
                        radioButton.setChecked(true);
                    }
                    }
        });
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item, so this screen shows no menu entries.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //BLEとの接続状態を監視しているReceiverの登録を抹消
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // Turns off the up arrow when the view is torn down.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }


    //BleMidiでブロードキャストされたIntentを受け取るReceiver
    private  BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A "BLE_MIDI" broadcast's "Connect" extra shows or hides the icon. A missing extra is
            // read as false and counts as disconnected.
            if(intent.getBooleanExtra("Connect", false))
                mView.findViewById(R.id.eq_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.eq_imageView_ble).setVisibility(View.GONE);
        }
    };



}
