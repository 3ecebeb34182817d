/*
 * Steps a touch level between 1 and 7 with plus and minus buttons, previews each step on the box
 * and labels 4 as the default. mTempTouch is the working level and globals.touchControl the
 * committed one. Done copies the first into the second and saves all settings, and onDestroyView
 * sends the committed level back whenever the two still differ. The buttons are disabled at the
 * ends, so clicks keep the level within 1..7 and the box gets 0..6.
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

/**
 * Touch control screen, levels 1..7 (4 is the default). Each press is sent at once as a preview;
 * Done copies the level into globals and saves it on the box; leaving without Done sends the
 * globals level back.
 */
public class TouchFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private BleMidi mBleMidi;
    private View mView;
    /**
     * Shows the level, with the Default label added at 4.
     */
    private TextView mTextViewLevel;
    /**
     * Working copy of the level while editing; globals.touchControl keeps the saved level until Done.
     */
    private byte mTempTouch;
    Globals globals;
    /**
     * Disabled at 7; the minus listener turns it back on when the level drops to 6.
     */
    private Button mButtonPlus;
    /**
     * Disabled at 1; the plus listener turns it back on when the level rises to 2.
     */
    private Button mButtonMinus;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.touch_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.touch_imageView_ble).setVisibility(View.GONE);
            }
        }
    };
    public TouchFragment() {
        // Required empty public constructor
    }
    /**
     * Stores both strings in the arguments Bundle; AdjustFragment passes empty strings.
     */
    public static TouchFragment newInstance(String param1, String param2) {
        TouchFragment fragment = new TouchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the bottom bar and turns the up arrow on; AdjustFragment undoes both when it is
        // shown again.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mView = inflater.inflate(R.layout.fragment_touch, container, false);
        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.touch_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.touch_imageView_ble).setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));
        globals = ( Globals ) getActivity().getApplication();
        setHasOptionsMenu(true);

        mTextViewLevel = mView.findViewById(R.id.touch_textView_level);
        // Shows the committed level before any edit.
        setTouchLevelText(globals.touchControl);
        // Starts equal to the committed level, so leaving untouched sends nothing back.
        mTempTouch = globals.touchControl;

        mButtonPlus = mView.findViewById(R.id.touch_button_plus);
        // Opens with plus off when the committed level is already 7.
        if (mTempTouch == 7){
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaching 2 means the level just left 1, so minus is turned back on; mButtonMinus
                // is assigned below, before any click can run.
                mTempTouch++;
                if (mTempTouch == 7){
                    mButtonPlus.setEnabled(false);
                }else if (mTempTouch == 2){
                    mButtonMinus.setEnabled(true);
                }
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    // The box takes the level minus one (touchGet adds it back).
                    mMidiCommand.touchSet(mBleMidi, (byte) (mTempTouch - 1));
                }
                // The text updates whether or not the preview was sent.
                setTouchLevelText(mTempTouch);
            }
        });
        mButtonMinus = mView.findViewById(R.id.touch_button_minus);
        if (mTempTouch == 1){
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaching 6 means the level just left 7, so plus is turned back on.
                mTempTouch--;
                if (mTempTouch == 1){
                    mButtonMinus.setEnabled(false);
                }else if (mTempTouch == 6){
                    mButtonPlus.setEnabled(true);
                }
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    // Same minus-one mapping as the plus button: level 3 is sent as 2.
                    mMidiCommand.touchSet(mBleMidi, (byte) (mTempTouch - 1));
                }
                setTouchLevelText(mTempTouch);
            }
        });
        return mView;
    }
    /**
     * Only 4 gets the Default label: 4 shows as "4 (Default)", 5 shows as "5".
     */
    private void setTouchLevelText(byte num){
        if (num == 4){
            mTextViewLevel.setText(String.valueOf(num) + " (" + getString(R.string.Default) + ")");
        }else{
            mTextViewLevel.setText(String.valueOf(num));
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // Leaving without Done puts the box back to the saved level.
        if (globals.touchControl != mTempTouch){
            // Reverting is skipped when disconnected.
            if(mBleMidi.status()!=null) {
                MidiCommand mMidiCommand = new MidiCommand();
                mMidiCommand.touchSet(mBleMidi, (byte) (globals.touchControl - 1));
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Added with id Menu.NONE, which is 0, the id onOptionsItemSelected tests.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.NONE){
            // Only a changed level is committed and saved, but Done always closes the page.
            if (globals.touchControl != mTempTouch){
                globals.touchControl = mTempTouch;
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.allSave(mBleMidi);
                }
            }
            // Popping runs onDestroyView after the commit, so no revert is sent.
            getFragmentManager().popBackStack();
        }
        return true;
    }

}
