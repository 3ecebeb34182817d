/*
 * Lets the user choose MIDI input port A or B for the BLE device. A choice in the radio group is
 * sent to the device at once but is kept only in mTempMidiIn. The Done menu item copies it to
 * Globals and asks the device to save all settings, then pops the back stack. If the view is
 * destroyed while the preview still differs from Globals, the stored port is sent back, so leaving
 * without Done undoes the choice on the device.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MidiInFragment extends Fragment {
    Globals g;
    private BleMidi mBleMidi;
    private View fragmentView;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false))
                fragmentView.findViewById(R.id.midi_in_imageView_ble).setVisibility(View.VISIBLE);
            else
                fragmentView.findViewById(R.id.midi_in_imageView_ble).setVisibility(View.GONE);
       }
    };

    /**
     * Port chosen on this screen but not yet committed: 0 for port A, 1 for port B.
     */
    private byte mTempMidiIn;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static MidiInFragment newInstance(String param1, String param2) {
        MidiInFragment fragment = new MidiInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MidiInFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the bottom navigation and shows the up arrow while this settings screen is open.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_midi_in, container, false);

        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {
            fragmentView.findViewById(R.id.midi_in_imageView_ble).setVisibility(View.VISIBLE);
        } else
            fragmentView.findViewById(R.id.midi_in_imageView_ble).setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        g = (Globals) getActivity().getApplication();
        // Required so that onCreateOptionsMenu is called to add the Done item.
        setHasOptionsMenu(true);

        mTempMidiIn = g.midiInPort;
        RadioGroup radioGroup = fragmentView.findViewById(R.id.midi_in_RadioGroup);
        // Any stored port other than 0 selects button B.
        if (mTempMidiIn == 0)
            radioGroup.check(R.id.midi_in_button_a);
        else
            radioGroup.check(R.id.midi_in_button_b);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = fragmentView.findViewById(checkedId);
                if (checkedId != -1) {
                    // The label decides the port: the Port_Ap text gives 0, and any other label
                    // gives 1.
                    if (rb.getText().equals(getString(R.string.Port_Ap)))
                        mTempMidiIn = 0;
                    else
                        mTempMidiIn = 1;
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        // Sent immediately as a preview; nothing is saved on the device at this
                        // point.
                        mc.midiInPortSet(mBleMidi, mTempMidiIn);
                    }
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // After Done the two values are equal, so only an uncommitted choice is reverted here.
        if (g.midiInPort != mTempMidiIn) {
            if (mBleMidi.status() != null) {
                MidiCommand mc = new MidiCommand();
                mc.midiInPortSet(mBleMidi, g.midiInPort);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears any items added elsewhere so that only Done (id 0) remains.
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saving is skipped when the port is unchanged, but the screen closes either way.
        if (id == 0) {
            if (g.midiInPort != mTempMidiIn) {
                g.midiInPort = mTempMidiIn;
                if (mBleMidi.status() != null) {
                    MidiCommand mc = new MidiCommand();
                    // Only allSave is needed, because the port itself was already sent when the
                    // radio button changed.
                    mc.allSave(mBleMidi);
                }
            }
            getFragmentManager().popBackStack();
            return true;
        }
        return true;
    }
}
