/*
 * Lets the user pick one of two piano types and preview it on the box before committing.
 * mTempPianoType holds the pending choice, and every radio change sends it while connected. Done
 * copies it to g.pianoType and asks the box to save all settings, while onDestroyView sends
 * g.pianoType back whenever the two still differ. Because Done assigns before popping the back
 * stack, the revert in onDestroyView sends nothing after a commit.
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
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Piano type page: type 0 (the default) or type 1. A choice is sent to the box at once as a
 * preview. Done commits it to Globals and saves it on the box. Leaving any other way puts the box
 * back to the Globals value.
 */
public class PianoTypeFragment extends Fragment {
    /**
     * Application object cast to Globals; g.pianoType is the committed type.
     */
    Globals g;
    private BleMidi mBleMidi;
    private View fragmentView;
    /**
     * Keeps the BLE icon in step with BLE_MIDI broadcasts; it is registered and removed with the
     * view.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false))
                fragmentView.findViewById(R.id.piano_type_imageView_ble).setVisibility(View.VISIBLE);
            else
                fragmentView.findViewById(R.id.piano_type_imageView_ble).setVisibility(View.GONE);
       }
    };

    /**
     * Pending type: 0 or 1. It differs from g.pianoType until Done.
     */
    private byte mTempPianoType;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Stores both strings in the arguments Bundle; AdjustFragment passes empty strings.
     */
    public static PianoTypeFragment newInstance(String param1, String param2) {
        PianoTypeFragment fragment = new PianoTypeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PianoTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the bottom bar and turns the up arrow on; AdjustFragment undoes both when its view
        // is re-created.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        fragmentView = inflater.inflate(R.layout.fragment_piano_type, container, false);

        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {
            fragmentView.findViewById(R.id.piano_type_imageView_ble).setVisibility(View.VISIBLE);
        } else
            fragmentView.findViewById(R.id.piano_type_imageView_ble).setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        g = (Globals) getActivity().getApplication();
        // Needed so onCreateOptionsMenu runs and adds Done.
        setHasOptionsMenu(true);

        // Starts equal to the committed type, so leaving without a change sends nothing back.
        mTempPianoType = g.pianoType;
        RadioGroup radioGroup = fragmentView.findViewById(R.id.piano_type_RadioGroup);
        // Any nonzero stored type selects the second button.
        if (mTempPianoType == 0)
            radioGroup.check(R.id.piano_type_button_0);
        else
            radioGroup.check(R.id.piano_type_button_1);
        // Attached after the initial check, so restoring the stored type is not sent as a preview.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 is reported when the group is cleared, and then nothing is sent.
                if (checkedId != -1) {
                    // Only button 0 maps to 0; any other checked id maps to 1.
                    mTempPianoType = (byte) (checkedId == R.id.piano_type_button_0 ? 0 : 1);
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.pianoTypeSet(mBleMidi, mTempPianoType);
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

        // Leaving without Done: the box is reverted to the saved type.
        if (g.pianoType != mTempPianoType) {
            // When disconnected nothing is sent, and the box keeps the last preview that reached
            // it.
            if (mBleMidi.status() != null) {
                MidiCommand mc = new MidiCommand();
                mc.pianoTypeSet(mBleMidi, g.pianoType);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items from other screens, then adds Done with id 0, the id onOptionsItemSelected
        // tests.
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // An unchanged type skips the save, so Done with no change only closes the page.
            if (g.pianoType != mTempPianoType) {
                g.pianoType = mTempPianoType;
                if (mBleMidi.status() != null) {
                    MidiCommand mc = new MidiCommand();
                    // allSave is sent after g.pianoType is updated; the type itself already
                    // reached the box as a preview.
                    mc.allSave(mBleMidi);
                }
            }
            // Popping runs onDestroyView, where the two values now match, so no revert is sent.
            getFragmentManager().popBackStack();
        }
        return true;
    }
}
