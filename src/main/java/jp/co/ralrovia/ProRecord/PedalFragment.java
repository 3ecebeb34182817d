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
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PedalFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PedalFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Working thresholds, indexed as in globals.pedal and in pedalSet: 0 for the left bar, 1 for
     * the right bar and 2 for the centre bar.
     */
    private byte[] mThreshold = new byte[3];
    private BleMidi mBleMidi;
    private View mView;
    /**
     * Working damper mode: 0 for the on/off button and 1 for proportional.
     */
    private byte mTempDumper;
    /**
     * Null until onCreateView casts the activity's application into it.
     */
    Globals globals;
    /**
     * Shows the BLE icon when a "BLE_MIDI" local broadcast carries a true "Connect" extra, and
     * hides it otherwise. It is registered in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.pedal_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.pedal_imageView_ble).setVisibility(View.GONE);
            }
        }
    };
    public PedalFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the two strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static PedalFragment newInstance(String param1, String param2) {
        PedalFragment fragment = new PedalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /********************************************************************************************************************************
     *
     *
     * オーバーライドメソッド
     *
     *
     ********************************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hides the activity's bottom navigation while this screen is shown.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        // ツールバーの戻るボタンを有効にする
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_pedal, container, false);
        mBleMidi = BleMidi.getInstance();
        // Starts the icon from the current connection, since the receiver only reports later
        // changes.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.pedal_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.pedal_imageView_ble).setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));
        globals = ( Globals ) getActivity().getApplication();
        //オプションメニュー
        setHasOptionsMenu(true);

        mTempDumper = globals.dumper;
        // Copied element by element, so moving a bar changes only this array until Done.
        mThreshold[0] = globals.pedal[0];
        mThreshold[1] = globals.pedal[1];
        mThreshold[2] = globals.pedal[2];

        SeekBar seekBarLeft = mView.findViewById(R.id.pedal_seekBar_left);
        // The range 0 to 100 fits in a signed byte, so the casts in onProgressChanged keep the
        // value unchanged.
        seekBarLeft.setMax(100);
        // Progress is set before the listener is attached, so loading the stored value triggers no
        // callback.
        seekBarLeft.setProgress(mThreshold[0]);
        seekBarLeft.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the value. The device gets one pedalSet per drag, in
                // onStopTrackingTouch, rather than one for every step.
                mThreshold[0] = (byte)progress ;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    // Without a connection the value stays only in mThreshold.
                    mMidiCommand.pedalSet(mBleMidi,(byte)0, mThreshold[0]);
                }
            }
        });
        SeekBar seekBarCenter = mView.findViewById(R.id.pedal_seekBar_center);
        seekBarCenter.setMax(100);
        // The centre bar uses index 2, and the right bar below uses index 1.
        seekBarCenter.setProgress(mThreshold[2]);
        seekBarCenter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mThreshold[2] = (byte)progress ;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mBleMidi.status() != null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.pedalSet(mBleMidi, (byte) 2, mThreshold[2]);
                }
            }
        });
        SeekBar seekBarRight = mView.findViewById(R.id.pedal_seekBar_right);
        seekBarRight.setMax(100);
        seekBarRight.setProgress(mThreshold[1]);
        seekBarRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mThreshold[1] = (byte)progress ;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.pedalSet(mBleMidi,(byte)1, mThreshold[1]);
                }
            }
        });

        RadioGroup rg = mView.findViewById(R.id.pedal_RadioGroup);
        // The stored mode is checked before the change listener is attached, so opening the screen
        // sends no dumperSet.
        if(mTempDumper == 0) {
            rg.check(R.id.pedal_button_onoff);
        }else{
            rg.check(R.id.pedal_button_proportional);
        }
        // When playerSystem is 1 both mode buttons are disabled, so the stored mode is shown but
        // cannot be changed.
        if(globals.playerSystem == 1){
            ((RadioButton)mView.findViewById(R.id.pedal_button_onoff)).setEnabled(false);
            ((RadioButton)mView.findViewById(R.id.pedal_button_proportional)).setEnabled(false);
        }else {
            ((RadioButton)mView.findViewById(R.id.pedal_button_onoff)).setEnabled(true);
            ((RadioButton)mView.findViewById(R.id.pedal_button_proportional)).setEnabled(true);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checked_id) {
                // checked_id is -1 when the group is cleared, and that case is skipped. The mode
                // comes from comparing the button's label with the ON_OFF string, so any other
                // label gives proportional (1).
                RadioButton radio_button = mView.findViewById(checked_id);
                if(checked_id != -1) {
                    if (radio_button.getText().equals(getString(R.string.ON_OFF))) {
                        mTempDumper = 0;
                    } else {
                        mTempDumper = 1;
                    }
                    if (mBleMidi.status() != null) {
                        MidiCommand mMidiCommand = new MidiCommand();
                        mMidiCommand.dumperSet(mBleMidi, mTempDumper);
                    }
                }
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // One MidiCommand carries every restoring message below.
        MidiCommand mMidiCommand = new MidiCommand();

        //ダンパーの設定が変更されていれば、変更を送信
        if (globals.dumper != mTempDumper){
            if(mBleMidi.status()!=null) {
                mMidiCommand.dumperSet(mBleMidi,globals.dumper);
            }
        }
        //ペダルのしきい値の設定が変更されていれば、変更を送信
        for(byte i=0;i<3;i++){
            // Each threshold is compared on its own, so only pedals changed without Done are
            // resent, each under its own index.
            if (globals.pedal[i] != mThreshold[i]){
                if(mBleMidi.status()!=null) {
                    mMidiCommand.pedalSet(mBleMidi,i,globals.pedal[i]);
                }
            }
        }

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Clears menu items from the activity or other fragments and adds one always-shown Done
        // item with id Menu.NONE.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.NONE){
            //変更されていれば、プリセットデータに上書き
            boolean mIsSave = false;
            if (globals.dumper != mTempDumper){
                globals.dumper = mTempDumper;
                mIsSave = true;
            }
            for(byte i=0;i<3;i++){
                if (globals.pedal[i] != mThreshold[i]){
                    // Globals is updated even without a connection; only the save request needs
                    // one.
                    globals.pedal[i] = mThreshold[i];
                    mIsSave = true;
                }
            }
            if (mIsSave){
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.allSave(mBleMidi);
                }
            }

            //画面を戻る
            getFragmentManager().popBackStack();
        }
        // Returns true for every item, not only Done.
        return true;
    }

}
