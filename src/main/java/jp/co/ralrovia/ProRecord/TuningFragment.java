/*
 * Lets the user step a tuning index up or down within 0..52, previewing each step on the device,
 * and commit it with a Done menu item. mTempTuning holds the value being edited, while
 * globals.tuning keeps the committed one. Each button press sends mTempTuning through
 * MidiCommand.tuningSet when mBleMidi.status() is non-null, and Done copies it into globals.tuning
 * and sends allSave. If the view is destroyed without a commit, onDestroyView sends globals.tuning
 * again so the device returns to the committed value. A local broadcast receiver keeps the BLE
 * icon in step with connection changes while the view exists.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class TuningFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Globals globals;
    private BleMidi mBleMidi;
    private View mView;
    private TextView mTextViewLevel;
    private byte mTempTuning;
    private Button mButtonPlus, mButtonMinus;


    public static TuningFragment newInstance(String param1, String param2) {
        TuningFragment fragment = new TuningFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public TuningFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // ボトムナビゲーションを非表示
        BottomNavigationView bnv = getActivity().findViewById(R.id.navigation);
        bnv.setVisibility(View.GONE);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mView = inflater.inflate(R.layout.fragment_tuning, container, false);
        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {    // 接続済み
            mView.findViewById(R.id.tuning_imageView_ble).setVisibility(View.VISIBLE);
        } else {                            // 未接続
            mView.findViewById(R.id.tuning_imageView_ble).setVisibility(View.GONE);
        }
        // Broadcastを登録
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));

        // globals must be set before setTuningLevelText and the button setup below read
        // globals.tuning.
        globals = (Globals) getActivity().getApplication();

        setHasOptionsMenu(true);

        mTextViewLevel = mView.findViewById(R.id.tuning_textView_level);
        setTuningLevelText(globals.tuning);

        // Editing starts from the committed value; globals.tuning itself changes only in
        // onOptionsItemSelected.
        mTempTuning = globals.tuning;

        mButtonPlus = mView.findViewById(R.id.tuning_button_plus);
        // The buttons are disabled at the ends of 0..52, so stepping never takes the index outside
        // that range.
        if (mTempTuning == 52) {
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reaching 52 disables plus, and moving from 0 to 1 re-enables minus. mButtonMinus
                // is assigned further down in onCreateView, before any click can run this.
                mTempTuning++;
                if (mTempTuning == 52) {
                    mButtonPlus.setEnabled(false);
                } else if (mTempTuning == 1) {
                    mButtonMinus.setEnabled(true);
                }
                // Each step is sent at once, so the device takes the new value before it is
                // committed.
                if (mBleMidi.status() != null) {    // 接続済み
                    MidiCommand mc = new MidiCommand();
                    mc.tuningSet(mBleMidi, mTempTuning);
                }
                setTuningLevelText(mTempTuning);
            }
        });

        mButtonMinus = mView.findViewById(R.id.tuning_button_minus);
        if (mTempTuning == 0) {
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This mirrors the plus button: reaching 0 disables minus, and dropping from 52 to
                // 51 re-enables plus.
                mTempTuning--;
                if (mTempTuning == 0) {
                    mButtonMinus.setEnabled(false);
                } else if (mTempTuning == 51) {
                    mButtonPlus.setEnabled(true);
                }
                if (mBleMidi.status() != null) {    // 接続済み
                    MidiCommand mc = new MidiCommand();
                    mc.tuningSet(mBleMidi, mTempTuning);
                }
                setTuningLevelText(mTempTuning);
            }
        });

        return mView;
    }

    private void setTuningLevelText(byte t) {
        // Index 26 gets the localized Default text appended. t is used directly as an index into
        // Constants.tuningHz, and the button limits keep it within 0..52.
        if (t == 26) { // Default
            mTextViewLevel.setText(Constants.tuningHz[t] + " (" + getString(R.string.Default) + ")");
        } else {
            mTextViewLevel.setText(Constants.tuningHz[t]);
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean flag = intent.getBooleanExtra("Connect", false);
            if (flag) {
                mView.findViewById(R.id.tuning_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.tuning_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Broadcastを解除
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // After Done, globals.tuning already equals mTempTuning, so nothing is sent; otherwise the
        // previewed value is undone on the device.
        if (globals.tuning != mTempTuning) {
            if (mBleMidi.status() != null) {    // 接続済みなら端末に戻す
                MidiCommand mc = new MidiCommand();
                mc.tuningSet(mBleMidi, globals.tuning);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // The single item uses id 0, which onOptionsItemSelected handles as Done.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 0: // 登録ボタン
                // globals.tuning is updated before popBackStack, so onDestroyView finds no
                // difference and leaves the device alone. allSave is sent only when the value
                // actually changed and a device is connected.
                if (globals.tuning != mTempTuning) {
                    globals.tuning = mTempTuning;
                    if (mBleMidi.status() != null) {    // 接続済みなら端末に保存
                        MidiCommand mc = new MidiCommand();
                        mc.allSave(mBleMidi);
                    }
                }

                getFragmentManager().popBackStack();
                break;
        }
        // Returns true for every item, marking it as handled.
        return true;
    }

}
