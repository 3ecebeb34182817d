/*
 * Implements a settings screen that turns an effect on or off, selects chorus, rotary or delay,
 * and sets a level from 0 to 11. Every choice is stored in the shared Globals application object.
 * It is also sent to the device with MidiCommand.effectSet, but only when BleMidi.status() is
 * non-null. A local "BLE_MIDI" broadcast carrying a "Connect" flag shows or hides the BLE icon.
 * The receiver is registered in onCreateView and unregistered in onDestroyView, so those two calls
 * must stay paired.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EffectFragment extends Fragment
{
    /**
     * Keys under which newInstance stores its two strings in the argument bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Globals globals;
    private View mView;
    private BleMidi mBleMidi;

    public EffectFragment()
    {
        // Required empty public constructor
    }

    /**
     * Passes values through setArguments rather than a constructor, so the framework can restore
     * them when it recreates the fragment with the empty constructor.
     */
    public static EffectFragment newInstance(String param1, String param2)
    {
        EffectFragment fragment = new EffectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_effect, container, false);

        // A non-null status() is treated throughout as "connected". Here it sets the icon's
        // starting visibility, and later it gates every MIDI send.
        mBleMidi = BleMidi.getInstance();
        if(mBleMidi.status() != null)
            mView.findViewById(R.id.effect_imageView_ble).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.effect_imageView_ble).setVisibility(View.GONE);
        // Registered on the application context. The unregister in onDestroyView keeps the
        // receiver from touching mView after the view is destroyed.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // Needed so that onCreateOptionsMenu is called and can clear the menu.
        setHasOptionsMenu(true);

        globals = (Globals)getActivity().getApplication();
        CompoundButton effectSwitch = mView.findViewById(R.id.effect_switch);
        RadioGroup typeGroup = mView.findViewById(R.id.effect_type_group);

        // The UI state is restored from globals before any listener is attached. Because of that
        // order, setChecked, check and setProgress here do not fire the listeners or send MIDI.
        if(globals.effect == 1)
        {
            effectSwitch.setChecked(true);
            mView.findViewById(R.id.effect_type_header).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.effect_level_header).setVisibility(View.VISIBLE);

            // If effectMode matches none of the three constants, no radio button is checked and
            // the level row stays visible.
            if(globals.effectMode == Constants.FX_CHORUS)
            {
                typeGroup.check(R.id.effect_chorus_button);
                mView.findViewById(R.id.effect_level_header).setVisibility(View.VISIBLE);
            }
            else if(globals.effectMode == Constants.FX_ROTALY)
            {
                typeGroup.check(R.id.effect_rotary_button);
                mView.findViewById(R.id.effect_level_header).setVisibility(View.GONE);
            }
            else if(globals.effectMode == Constants.FX_DELAY)
            {
                typeGroup.check(R.id.effect_delay_button);
                mView.findViewById(R.id.effect_level_header).setVisibility(View.VISIBLE);
            }
        }
        else
        {
            effectSwitch.setChecked(false);
            mView.findViewById(R.id.effect_type_header).setVisibility(View.GONE);
            mView.findViewById(R.id.effect_level_header).setVisibility(View.GONE);
        }
        // Each toggle updates globals.effect (1 or 0) and, when connected, sends the current
        // setting or an "off" message.
        effectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked)
                    {
                        mView.findViewById(R.id.effect_type_header).setVisibility(View.VISIBLE);
                        // Rotary has no level, so its level row stays hidden.
                        mView.findViewById(R.id.effect_level_header).setVisibility(globals.effectMode == Constants.FX_ROTALY ? View.GONE : View.VISIBLE);

                        globals.effect = 1;
                        if(mBleMidi.status() != null)
                        {
                            MidiCommand midiCommand = new MidiCommand();
                            // The level is sent one higher than stored, so seekbar values 0–11 go
                            // out as 1–12. For example, stored level 4 is sent as 5.
                            midiCommand.effectSet(mBleMidi, globals.effectMode, (byte)(globals.effectLevel + 1));
                        }
                    }
                    else
                    {
                        mView.findViewById(R.id.effect_type_header).setVisibility(View.GONE);
                        mView.findViewById(R.id.effect_level_header).setVisibility(View.GONE);

                        globals.effect = 0;
                        if(mBleMidi.status() != null)
                        {
                            MidiCommand midiCommand = new MidiCommand();
                            // Turning the effect off sends mode 0 and level 0, whatever mode is
                            // stored.
                            midiCommand.effectSet(mBleMidi, (byte)0, (byte)0);
                        }
                    }
                }
            }
        );

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                public void onCheckedChanged(RadioGroup radioGroup, int id)
                {
                    // The id passed in is the newly checked button, so looking it up in mView
                    // returns that RadioButton.
                    RadioButton radioButton = mView.findViewById(id);
                    // The mode is chosen by matching the button's label against string resources.
                    // Any label that is neither Chorus nor Rotary maps to delay.
                    if(radioButton.getText().equals(getString(R.string.Chorus)))
                    {
                        globals.effectMode = Constants.FX_CHORUS;
                        mView.findViewById(R.id.effect_level_header).setVisibility(View.VISIBLE);
                    }
                    else if(radioButton.getText().equals(getString(R.string.Rotary)))
                    {
                        globals.effectMode = Constants.FX_ROTALY;
                        mView.findViewById(R.id.effect_level_header).setVisibility(View.GONE);
                    }
                    else
                    {
                        globals.effectMode = Constants.FX_DELAY;
                        mView.findViewById(R.id.effect_level_header).setVisibility(View.VISIBLE);
                    }

                    // Changing the type sends the new mode at once, with the stored level shifted
                    // by one.
                    if(mBleMidi.status() != null)
                    {
                        MidiCommand midiCommand = new MidiCommand();
                        midiCommand.effectSet(mBleMidi, globals.effectMode, (byte)(globals.effectLevel + 1));
                    }
                }
            }
        );

        SeekBar levelSeekBar = mView.findViewById(R.id.effect_level_seekbar);
        // Gives 12 steps (0–11), matching the 1–12 range sent after the +1 offset.
        levelSeekBar.setMax(11);
        levelSeekBar.setProgress(globals.effectLevel);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // While the user drags, only the stored value is updated. The value is sent once,
                // in onStopTrackingTouch, so a drag produces a single MIDI message.
                globals.effectLevel = (byte)progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if(mBleMidi.status() != null)
                {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.effectSet(mBleMidi, globals.effectMode, (byte)(globals.effectLevel + 1));
                }
            }
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every menu item, so this screen shows none of the activity's options.
        menu.clear();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // Undoes the up-button setting made in onCreateView.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing "Connect" extra defaults to false, which hides the icon.
            if(intent.getBooleanExtra("Connect", false) == true)
                mView.findViewById(R.id.effect_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.effect_imageView_ble).setVisibility(View.GONE);
        }
    };

}
