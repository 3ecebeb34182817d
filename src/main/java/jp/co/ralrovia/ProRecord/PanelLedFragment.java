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
 * Use the {@link PanelLedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PanelLedFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private BleMidi mBleMidi;
    private View mView;
    private TextView mTextViewLevel;
    /**
     * Working copy of the LED level. Globals.led changes only on Done, so a difference between the
     * two means an uncommitted trial value.
     */
    private byte mTempLed;
    /**
     * Null until onCreateView casts the activity's application into it.
     */
    Globals globals;
    private Button mButtonPlus;
    private Button mButtonMinus;
    /**
     * Reacts to "BLE_MIDI" local broadcasts while the view exists: a true "Connect" extra shows
     * the BLE icon, and false or missing hides it. It is registered and unregistered with the
     * LocalBroadcastManager of Globals.getContext().
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.panel_led_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.panel_led_imageView_ble).setVisibility(View.GONE);
            }
        }
    };
    public PanelLedFragment() {
        // Required empty public constructor
    }
    /**
     * Stores the two strings in the argument bundle under ARG_PARAM1 and ARG_PARAM2.
     */
    public static PanelLedFragment newInstance(String param1, String param2) {
        PanelLedFragment fragment = new PanelLedFragment();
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
        // Hides the activity's bottom navigation for as long as this screen is shown.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        // ツールバーの戻るボタンを有効にする
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_panel_led, container, false);
        mBleMidi = BleMidi.getInstance();
        // The receiver only reports later changes, so the icon starts from the current connection
        // state.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.panel_led_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.panel_led_imageView_ble).setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));
        globals = ( Globals ) getActivity().getApplication();
        //オプションメニュー
        setHasOptionsMenu(true);

        mTextViewLevel = mView.findViewById(R.id.panel_led_textView_level);
        // The label is filled from the stored value before the working copy is taken; both hold
        // the same number at this point.
        setPanelLedLevelText(globals.led);
        mTempLed = globals.led;

        //+ボタン
        mButtonPlus = mView.findViewById(R.id.panel_led_button_plus);
        // Plus starts disabled if the stored level is already 10, the top of the range.
        if (mTempLed == 10){
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaching 10 disables plus. Reaching 2 means the level has just left 1, so minus
                // is enabled again. mButtonMinus is set further down, before any click can arrive.
                mTempLed++;
                if (mTempLed == 10){
                    mButtonPlus.setEnabled(false);
                }else if (mTempLed == 2){
                    mButtonMinus.setEnabled(true);
                }
                //パネルLED設定
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    // The device value is the level minus 1, so levels 1 to 10 go out as 0 to 9.
                    // Without a connection only the label changes.
                    mMidiCommand.panelLedSet(mBleMidi, (byte) (mTempLed - 1));
                }
                //表示
                setPanelLedLevelText(mTempLed);
            }
        });
        //-ボタン
        mButtonMinus = mView.findViewById(R.id.panel_led_button_minus);
        if (mTempLed == 1){
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reaching 1 disables minus. Reaching 9 means the level has just left 10, so plus
                // is enabled again.
                mTempLed--;
                if (mTempLed == 1){
                    mButtonMinus.setEnabled(false);
                }else if (mTempLed == 9){
                    mButtonPlus.setEnabled(true);
                }
                //パネルLED設定
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.panelLedSet(mBleMidi, (byte) (mTempLed - 1));
                }
                //表示
                setPanelLedLevelText(mTempLed);
            }
        });
        return mView;
    }
    /**
     * Level 8 is labelled as the default, and every other level is shown as a bare number.
     */
    private void setPanelLedLevelText(byte num){

        if (num == 8){
            mTextViewLevel.setText(String.valueOf(num) + " (" + getString(R.string.Default) + ")");
        }else{
            mTextViewLevel.setText(String.valueOf(num));
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the receiver before the view it updates is released.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        //パネルLEDの設定が変更されていれば、変更を送信
        if (globals.led != mTempLed){
            if(mBleMidi.status()!=null) {
                MidiCommand mMidiCommand = new MidiCommand();
                mMidiCommand.panelLedSet(mBleMidi, (byte) (globals.led - 1));
            }
        }

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops menu items from the activity or other fragments and adds a single always-shown
        // Done item with id Menu.NONE.
        menu.clear();
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is identified by its Menu.NONE id. Globals.led is updated whether or not a device
        // is connected; allSave needs a connection. Every selection returns true.
        if (item.getItemId() == Menu.NONE){
            //変更されていれば、プリセットデータに上書き
            if (globals.led != mTempLed){
                globals.led = mTempLed;
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.allSave(mBleMidi);
                }
            }
            //画面を戻る
            getFragmentManager().popBackStack();
        }
        return true;
    }

}
