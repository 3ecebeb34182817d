/*
 * Settings screen for the black key level, an integer from -5 to 5 with 0 as the default, kept as
 * a byte in Globals. Plus and minus buttons step a working copy and disable themselves at the ends
 * of the range. Each step is sent to the BLE MIDI device through MidiCommand.blackKeySet, shifted
 * by +5 so the device receives 0 to 10. Done commits the copy to Globals, asks the device to save
 * all settings and pops the back stack. Leaving without Done makes onDestroyView resend the stored
 * level, undoing the previewed steps. A "BLE_MIDI" local broadcast receiver, registered and
 * removed with the view, toggles the connection icon.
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
 * A simple {@link Fragment} subclass.
 */
public class BlackKeyFragment extends Fragment {
    private Button mButtonPlus;
    private Button mButtonMinus;
    private TextView mTextViewLevel;
    /**
     * Working copy of the level, kept within -5 to 5 by disabling whichever button would step past
     * either end.
     */
    private byte mTempBlackKey;
    private BleMidi mBleMidi;
    Globals globals;

    private View mView;

    /**
     * Shows or hides the BLE icon from the "Connect" extra; a missing extra counts as
     * disconnected.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.black_key_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.black_key_imageView_ble).setVisibility(View.GONE);
            }
        }
    };


    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Puts both strings in the fragment's arguments so they survive the system recreating the
     * fragment.
     */
    public static BlackKeyFragment newInstance(String param1, String param2) {
        BlackKeyFragment fragment = new BlackKeyFragment();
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
        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.navigation);
        bottomNavigationView.setVisibility(View.GONE);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflate the layout for this fragment
        mView =  inflater.inflate(R.layout.fragment_black_key, container, false);

        // BLE接続表示
        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.black_key_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.black_key_imageView_ble).setVisibility(View.GONE);
        }
        // Registered on each view creation and undone in onDestroyView, so receivers never pile
        // up.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("BLE_MIDI"));

        globals = (Globals)getActivity().getApplication();
        setHasOptionsMenu(true);

        mTextViewLevel = mView.findViewById(R.id.black_key_textView_level);
        // Drawn from Globals, which holds the same value the working copy is set to just below.
        setBlackKeyLevelText(globals.blackKey);

        mTempBlackKey = globals.blackKey;

        mButtonPlus = mView.findViewById(R.id.black_key_button_plus);
        // A level already at the top of the range opens with plus disabled.
        if (mTempBlackKey == 5) {
            // Button無効化
            mButtonPlus.setEnabled(false);
        }
        // The listener uses mButtonMinus, which is assigned further down. This works because
        // clicks can only arrive after onCreateView returns.
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTempBlackKey++;
                // Reaching 5 disables plus. Reaching -4 can only mean the step started at -5,
                // where minus was disabled, so minus is enabled again.
                if (mTempBlackKey == 5) {
                    // Button無効化
                    mButtonPlus.setEnabled(false);
                }
                else if (mTempBlackKey == -4) {
                    mButtonMinus.setEnabled(true);
                }
                if (mBleMidi.status() != null) {
                    MidiCommand c = new MidiCommand();
                    // The device value is level + 5: for example, -5 is sent as 0, 0 as 5 and 5 as
                    // 10.
                    c.blackKeySet(mBleMidi, (byte)(mTempBlackKey + 5));
                }
                setBlackKeyLevelText(mTempBlackKey);
            }
        });

        mButtonMinus = mView.findViewById(R.id.black_key_button_minus);
        // A level already at the bottom of the range opens with minus disabled.
        if (mTempBlackKey == -5) {
            // Button無効化
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTempBlackKey--;
                // Mirror of the plus handler: -5 disables minus, and 4 means the step left 5, so
                // plus is re-enabled.
                if (mTempBlackKey == -5) {
                    // Button無効化
                    mButtonMinus.setEnabled(false);
                }
                else if (mTempBlackKey == 4) {
                    mButtonPlus.setEnabled(true);
                }
                if (mBleMidi.status() != null) {
                    MidiCommand c = new MidiCommand();
                    c.blackKeySet(mBleMidi, (byte)(mTempBlackKey + 5));
                }
                setBlackKeyLevelText(mTempBlackKey);
            }
        });

        return mView;
    }

    /**
     * Only level 0 gets the Default suffix, as in "0 (Default)"; every other level, negative ones
     * included, shows as the bare number.
     */
    private void setBlackKeyLevelText(byte level) {
        // 0: Default,
        if (level == 0) {
            mTextViewLevel.setText(String.valueOf(level) + " (" + getString(R.string.Default) + ")");
        }
        else {
            mTextViewLevel.setText(String.valueOf(level));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // Without Done the working copy may differ from Globals. The committed level is then
        // resent, again shifted by 5, so the device drops the previewed value.
        if ((globals.blackKey != mTempBlackKey) && (mBleMidi.status() != null)) {
            // 画面から抜けるときに送信
            MidiCommand c = new MidiCommand();
            c.blackKeySet(mBleMidi, (byte)(globals.blackKey + 5));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first makes the Done item, id 0, the only menu action on this screen.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled; only id 0 commits and goes back.
        int id = item.getItemId();

        if (id == 0) {
            // 設定値をグローバル変数に格納
            if (globals.blackKey != mTempBlackKey) {
                globals.blackKey = mTempBlackKey;
                // The device is asked to save only when the level changed and a device is
                // connected.
                if (mBleMidi.status() != null) {
                    MidiCommand c = new MidiCommand();
                    c.allSave(mBleMidi);
                }
            }
            // Fragmentを前に戻す
            getFragmentManager().popBackStack();
        }

        return true;
    }

}
