/*
 * Edits reverb on/off and level, writing each change to globals at once and sending it while
 * connected. There is no Done step and no revert on leaving. The switch sends globals.reverbMode
 * when on and mode 0 when off. The seek bar only stores its level while moving and sends it once
 * the touch ends, and only while reverb is on. onCreateView turns the up arrow on, onDestroyView
 * turns it off, and the BLE_MIDI receiver lives between the two.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reverb screen, built like EffectFragment without a type group: on/off and a level 0..11 that is
 * sent as 1..12 (reverbGet stores the box's level minus one).
 */
public class ReverbFragment extends Fragment
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Application object cast to Globals, holding reverb, reverbMode and reverbLevel.
     */
    Globals globals;
    /**
     * Kept as a field because the receiver and listeners look up views after onCreateView returns.
     */
    private View mView;
    private BleMidi mBleMidi;

    public ReverbFragment()
    {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments Bundle for the framework to hand back on re-creation.
     */
    public static ReverbFragment newInstance(String param1, String param2)
    {
        ReverbFragment fragment = new ReverbFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mView = inflater.inflate(R.layout.fragment_reverb, container, false);

        mBleMidi = BleMidi.getInstance();
        if(mBleMidi.status() != null)
            mView.findViewById(R.id.reverb_imageView_ble).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.reverb_imageView_ble).setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // Lets onCreateOptionsMenu run so it can clear the menu.
        setHasOptionsMenu(true);

        globals = (Globals)getActivity().getApplication();
        CompoundButton reverbSwitch = mView.findViewById(R.id.reverb_switch);

        // Restored before the listener is attached, so this sends nothing.
        reverbSwitch.setChecked(globals.reverb == 1);
        // The level row is shown only while reverb is on, both here and in the switch listener.
        mView.findViewById(R.id.reverb_level_header).setVisibility(globals.reverb == 1 ? View.VISIBLE : View.GONE);
        reverbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    mView.findViewById(R.id.reverb_level_header).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    // Stored as 1 or 0 whether or not connected, so the next visit restores it.
                    globals.reverb = (byte)(isChecked ? 1 : 0);
                    if(mBleMidi.status() != null)
                    {
                        MidiCommand midiCommand = new MidiCommand();
                        // Off is mode 0; the level is still sent so that reverbGet reads it back.
                        midiCommand.reverbSet(mBleMidi, isChecked ? globals.reverbMode : 0, (byte)(globals.reverbLevel + 1));
                    }
                }
            }
        );

        SeekBar levelSeekBar = mView.findViewById(R.id.reverb_level_seekbar);
        // Progress 0..11 goes out as 1..12: a stored level of 5 is sent as 6.
        levelSeekBar.setMax(11);
        // Set before the listener is attached, so restoring neither stores nor sends.
        levelSeekBar.setProgress(globals.reverbLevel);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
            // Also runs for changes made in code, since fromUser is not checked.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only stored here; the level is sent once when the touch ends.
                globals.reverbLevel = (byte)progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Nothing is sent while reverb is off; the stored level goes out with the next
                // switch-on.
                if(globals.reverb == 1 && mBleMidi.status() != null)
                {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.reverbSet(mBleMidi, globals.reverbMode, (byte)(globals.reverbLevel + 1));
                }
            }
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Leaves the menu empty, so no Done from another screen shows here.
        menu.clear();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A true Connect extra shows the BLE icon; false or a missing extra hides it.
            if(intent.getBooleanExtra("Connect", false))
                mView.findViewById(R.id.reverb_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.reverb_imageView_ble).setVisibility(View.GONE);
        }
    };
}
