/*
 * Lets the user step the upper and lower key depth levels with plus and minus buttons, previewing
 * each step on the connected instrument and keeping it only through the Done menu item.
 * onCreateView copies the stored levels from Globals into two working bytes, and each click edits
 * only those copies, relabels them and sends the offset level. Done writes the copies back to
 * Globals and sends allSave before popping the screen; onDestroyView then resends the stored
 * levels if they still differ from the copies, undoing an unsaved preview on the device.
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class KeyDepthFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Globals globals;
    /**
     * Throughout this class a non-null status() is treated as a connected device; it gates every
     * send and the BLE icon.
     */
    private BleMidi mBleMidi;

    private View mView;

    private TextView mTextViewUpLevel;
    private TextView mTextViewLoLevel;
    private Button mButtonUpPlus;
    private Button mButtonUpMinus;
    private Button mButtonLoPlus;
    private Button mButtonLoMinus;
    /**
     * Working copies of the levels while the screen is open; the buttons keep the upper one within
     * -1 to 2 and the lower one within -2 to 1.
     */
    private byte mTempKeyDepthUp;
    private byte mTempKeyDepthLo;

    public KeyDepthFragment() {
        // Required empty public constructor
    }

    public static KeyDepthFragment newInstance(String param1, String param2) {
        KeyDepthFragment fragment = new KeyDepthFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bottom navigation is hidden on this sub-screen, and the Up arrow is shown so
        // MainActivity's onOptionsItemSelected can treat it as Back.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mView = inflater.inflate(R.layout.fragment_key_depth, container, false);

        mBleMidi = BleMidi.getInstance();
        if(mBleMidi.status() != null) {
            mView.findViewById(R.id.key_depth_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.key_depth_imageView_ble).setVisibility(View.GONE);
        }

        // Paired with the unregister in onDestroyView on the same context, so the receiver lasts
        // as long as the view.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        globals = (Globals)getActivity().getApplication();

        setHasOptionsMenu(true);  // runs onCreateOptionsMenu()

        /***** Upper *****/
        mTextViewUpLevel = mView.findViewById(R.id.key_depth_up_textView_level);
        setUpLevelText(globals.keyDepthUpper);
        mTempKeyDepthUp = globals.keyDepthUpper;

        mButtonUpPlus = mView.findViewById(R.id.key_depth_up_button_plus);
        // Plus starts disabled at the upper maximum of 2, so the listener never has to handle 3.
        if(mTempKeyDepthUp == 2) mButtonUpPlus.setEnabled(false);
        mButtonUpPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTempKeyDepthUp++;
                // Reaching 0 means the level came up from -1, where minus had been disabled, so it
                // is re-enabled.
                if(mTempKeyDepthUp == 2){
                    mButtonUpPlus.setEnabled(false);
                }else if(mTempKeyDepthUp == 0){
                    mButtonUpMinus.setEnabled(true);
                }
                if(mBleMidi.status() != null){
                    MidiCommand command = new MidiCommand();
                    // The device gets the level plus one, so upper levels -1..2 are sent as 0..3;
                    // level 1, for example, goes out as 2.
                    command.keyDepthUpSet(mBleMidi, (byte) (mTempKeyDepthUp + 1));
                }
                setUpLevelText(mTempKeyDepthUp);
            }
        });

        mButtonUpMinus = mView.findViewById(R.id.key_depth_up_button_minus);
        if(mTempKeyDepthUp == -1) mButtonUpMinus.setEnabled(false);
        mButtonUpMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTempKeyDepthUp--;
                if(mTempKeyDepthUp == -1){
                    mButtonUpMinus.setEnabled(false);
                }else if(mTempKeyDepthUp == 1){
                    mButtonUpPlus.setEnabled(true);
                }
                if(mBleMidi.status() != null){
                    MidiCommand command = new MidiCommand();
                    command.keyDepthUpSet(mBleMidi, (byte) (mTempKeyDepthUp + 1));
                }
                setUpLevelText(mTempKeyDepthUp);
            }
        });


        /***** Lower *****/
        mTextViewLoLevel = mView.findViewById(R.id.key_depth_lo_textView_level);
        setLoLevelText(globals.keyDepthLower);
        mTempKeyDepthLo = globals.keyDepthLower;

        mButtonLoPlus = mView.findViewById(R.id.key_depth_lo_button_plus);
        // The lower range is -2 to 1, one step below the upper range, so plus stops at 1 here.
        if(mTempKeyDepthLo == 1) mButtonLoPlus.setEnabled(false);
        mButtonLoPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTempKeyDepthLo++;
                if(mTempKeyDepthLo == 1){
                    mButtonLoPlus.setEnabled(false);
                }else if(mTempKeyDepthLo == -1){
                    mButtonLoMinus.setEnabled(true);
                }
                if(mBleMidi.status() != null){
                    MidiCommand command = new MidiCommand();
                    // Lower levels are offset by two, so -2..1 are sent as 0..3; level -1, for
                    // example, goes out as 1.
                    command.keyDepthLoSet(mBleMidi, (byte) (mTempKeyDepthLo + 2));
                }
                setLoLevelText(mTempKeyDepthLo);
            }
        });

        mButtonLoMinus = mView.findViewById(R.id.key_depth_lo_button_minus);
        if(mTempKeyDepthLo == -2) mButtonLoMinus.setEnabled(false);
        mButtonLoMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mTempKeyDepthLo--;
                if(mTempKeyDepthLo == -2){
                    mButtonLoMinus.setEnabled(false);
                }else if(mTempKeyDepthLo == 0){
                    mButtonLoPlus.setEnabled(true);
                }
                if(mBleMidi.status() != null){
                    MidiCommand command = new MidiCommand();
                    command.keyDepthLoSet(mBleMidi, (byte) (mTempKeyDepthLo + 2));
                }
                setLoLevelText(mTempKeyDepthLo);
            }
        });

        return mView;
    }

    /**
     * Level 0 gets the Default string appended in parentheses; any other level, negatives
     * included, shows the bare number.
     */
    private void setUpLevelText(byte depth){
        if(depth == 0){
            mTextViewUpLevel.setText(String.valueOf(depth) + " (" + getString(R.string.Default) + ")");
        }else{
            mTextViewUpLevel.setText(String.valueOf(depth));
        }
    }

    private void setLoLevelText(byte depth){
        if(depth == 0){
            mTextViewLoLevel.setText(String.valueOf(depth) + " (" + getString(R.string.Default) + ")");
        }else{
            mTextViewLoLevel.setText(String.valueOf(depth));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // Without Done the copy still differs from Globals and the device holds a previewed value,
        // so the stored level is resent with the same +1 offset. After Done, Globals equals the
        // copy and nothing is sent.
        if(globals.keyDepthUpper != mTempKeyDepthUp){
            if(mBleMidi.status() != null){
                MidiCommand command = new MidiCommand();
                command.keyDepthUpSet(mBleMidi, (byte) (globals.keyDepthUpper + 1));
            }
        }

        // Same restore for the lower level, with its +2 offset.
        if(globals.keyDepthLower != mTempKeyDepthLo){
            if(mBleMidi.status() != null){
                MidiCommand command = new MidiCommand();
                command.keyDepthLoSet(mBleMidi, (byte) (globals.keyDepthLower + 2));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first removes items already in the menu so only Done shows; its id 0 is what
        // onOptionsItemSelected matches.
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0: // Done
                // Save globals
                if(globals.keyDepthUpper != mTempKeyDepthUp || globals.keyDepthLower != mTempKeyDepthLo) {
                    globals.keyDepthUpper = mTempKeyDepthUp;
                    globals.keyDepthLower = mTempKeyDepthLo;

                    if (mBleMidi.status() != null) {
                        MidiCommand command = new MidiCommand();
                        command.allSave(mBleMidi);
                    }
                }

                // Pop
                getFragmentManager().popBackStack();
                break;
        }

        return true;
    }

    /*
       Receives the local "BLE_MIDI" broadcast and shows or hides the BLE icon
       depending on the connection state.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing Connect extra counts as disconnected and hides the icon.
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.key_depth_imageView_ble).setVisibility(View.VISIBLE);
            }else {
                mView.findViewById(R.id.key_depth_imageView_ble).setVisibility(View.GONE);
            }
        }
    };
}
