/*
 * An Android fragment for switching a continuous-note setting on or off on a BLE MIDI device. The
 * switch only edits a pending byte and, while a device is connected, sends it to the device at
 * once through notePairSet. The Done menu item copies the pending value into the shared Globals
 * application object and calls allSave. Leaving the view without Done sends the stored Globals
 * value back when the two differ. A local "BLE_MIDI" broadcast, registered in onCreateView and
 * unregistered in onDestroyView, shows or hides the BLE icon.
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

public class ContinuousNoteFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View mView;
    Globals globals;
    private CompoundButton mCompoundButton;
    /**
     * Pending setting, kept apart from globals.continuousNoteOn until Done is chosen; the switch
     * only writes 0 or 1 here.
     */
    private byte mTempContinuousNote;
    private BleMidi mBleMidi;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "Connect" extra defaults to false, so the icon is hidden.
            if(intent.getBooleanExtra("Connect", false)){
                mView.findViewById(R.id.continuous_imageView_ble).setVisibility(View.VISIBLE);
            }else {
                mView.findViewById(R.id.continuous_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    public static ContinuousNoteFragment newInstance(String param1, String param2) {
        ContinuousNoteFragment fragment = new ContinuousNoteFragment();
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
        ((BottomNavigationView) getActivity().findViewById(R.id.navigation)).setVisibility(View.GONE);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mView = inflater.inflate(R.layout.fragment_continuous_note, container, false);

        mBleMidi = BleMidi.getInstance();
        // A non-null status is taken as a connected device, both here and before every MIDI
        // command below.
        if(mBleMidi.status() != null){
            mView.findViewById(R.id.continuous_imageView_ble).setVisibility(View.VISIBLE);
        }else {
            mView.findViewById(R.id.continuous_imageView_ble).setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        globals = (Globals)getActivity().getApplication();
        setHasOptionsMenu(true);

        mTempContinuousNote = globals.continuousNoteOn;
        mCompoundButton = mView.findViewById(R.id.continuous_note_switch);
        // Any nonzero stored value shows the switch as checked, though the listener later writes
        // only 1.
        if (mTempContinuousNote == 0) {
            mCompoundButton.setChecked(false);
        }else{
            mCompoundButton.setChecked(true);
        }
        setContinuousLevelText(mTempContinuousNote);

        mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTempContinuousNote = 1;
                    setContinuousLevelText(mTempContinuousNote);
                } else {
                    mTempContinuousNote = 0;
                    setContinuousLevelText(mTempContinuousNote);
                }

                // Previews the change on the device without saving it to Globals; onDestroyView
                // undoes the preview if Done is never chosen.
                if(mBleMidi.status() != null) {
                    MidiCommand midi_cmd = new MidiCommand();
                    midi_cmd.notePairSet(mBleMidi, mTempContinuousNote);
                }
            }
        });

        return mView;
    }

    private void setContinuousLevelText(byte level) {
        // Level 0 gives the label "Enable (Default)"; any other level gives "Disable".
        if (level == 0) {
            mCompoundButton.setText(getString(R.string.Enable) + " (" + getString(R.string.Default) + ")");
        } else {
            mCompoundButton.setText(getString(R.string.Disable));
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // After Done, Globals already equals the pending value, so nothing is sent. Otherwise the
        // device may still hold a previewed value. For example, stored 0 and pending 1 sends
        // notePairSet with 0.
        if((globals.continuousNoteOn != mTempContinuousNote)) {
            if(mBleMidi.status() != null) {
                MidiCommand midi_cmd = new MidiCommand();
                midi_cmd.notePairSet(mBleMidi, globals.continuousNoteOn);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the host so Done is the only option shown.
        menu.clear();

        // The item is added with id Menu.NONE, which is the id onOptionsItemSelected checks for.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.NONE) {
            // allSave runs only when the value changed. The back stack is popped whether or not it
            // changed, and true is returned for every item.
            if((globals.continuousNoteOn != mTempContinuousNote)) {
                globals.continuousNoteOn = mTempContinuousNote;

                if(mBleMidi.status() != null) {
                    MidiCommand midi_cmd = new MidiCommand();
                    midi_cmd.allSave(mBleMidi);
                }
            }
            getFragmentManager().popBackStack();
        }
        return true;
    }
}
