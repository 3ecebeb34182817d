/*
 * Edits the iq-player linkage settings: an ON/OFF switch, a minimum volume from 1 to 30 and an
 * automatic timing measurement. Edits go into the mTemp fields and, while BleMidi.status() is
 * non-null, are sent to the device at once through MidiCommand, but Globals stays unchanged until
 * Done. Done copies the working values into Globals and asks the device for allSave. When the view
 * is destroyed, any working value that still differs from Globals is sent back to the device so
 * that unsaved live edits are undone. A local "BLE_MIDI" broadcast receiver shows or hides the
 * connection icon while the view exists.
 */
package jp.co.ralrovia.ProRecord;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IqPlayerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IqPlayerFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Application object cast to Globals in onCreateView; it holds the saved player settings this
     * screen reads and writes.
     */
    Globals globals;

    /**
     * Each button's listener enables the other one, so both fields must be set before either can
     * be clicked.
     */
    private Button mButtonPlus;
    private Button mButtonMinus;

    private TextView mTextViewPlayerMinVol;
    private TextView mTextViewPlayerTiming;

    /**
     * Shared singleton; a null status() is treated throughout as not connected, which skips every
     * send and hides the icon.
     */
    private BleMidi mBleMidi;

    private View mView;
    /**
     * A missing "Connect" extra counts as false and hides the icon. It is registered in
     * onCreateView and unregistered in onDestroyView, so mView is set whenever it runs.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.iq_player_imageView_ble).setVisibility(android.view.View.VISIBLE);
            } else {
                mView.findViewById(R.id.iq_player_imageView_ble).setVisibility(android.view.View.GONE);
            }
        }
    };

    // iq-player連動スイッチ状態保持用
    private CompoundButton mCompoundButton;
    /**
     * Working copies of globals.playerSystem and globals.playerMinVol, compared with them in Done
     * and onDestroyView to find unsaved edits.
     */
    private byte mTempPlayerSystem;
    private byte mTempPlayerMinVol;

    public IqPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment IqPlayerFragment.
     */
    public static IqPlayerFragment newInstance(String param1, String param2) {
        IqPlayerFragment fragment = new IqPlayerFragment();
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
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation);
        // Hidden while this screen is shown; onDestroyView makes the bottom navigation visible
        // again.
        bottomNav.setVisibility(View.GONE);

        // バーにアップキーを表示
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mView = inflater.inflate(R.layout.fragment_iq_player, container, false);

        // The receiver reports only later changes, so the icon's first state comes from the
        // current connection status.
        mBleMidi = BleMidi.getInstance();
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.iq_player_imageView_ble).setVisibility(android.view.View.VISIBLE);
        } else {
            mView.findViewById(R.id.iq_player_imageView_ble).setVisibility(android.view.View.GONE);
        }

        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // globals
        globals = (Globals) getActivity().getApplication();

        // メニュー
        setHasOptionsMenu(true);

        // iq-player連動設定
        mTempPlayerSystem = globals.playerSystem;
        // Globals keeps the saved values; only these copies change until Done.
        mTempPlayerMinVol = globals.playerMinVol;

        //iq-player連動スイッチ
        mCompoundButton = mView.findViewById(R.id.iq_player_connect_switch);
        // Only 0 leaves the switch off; any other stored value checks it and shows the settings
        // body.
        if (mTempPlayerSystem == 0) {
            // 0 = OFF
            mCompoundButton.setChecked(false);
            mView.findViewById(R.id.iq_player_on_body).setVisibility(android.view.View.GONE);
        } else {
            // 1 = ON
            mCompoundButton.setChecked(true);
            mView.findViewById(R.id.iq_player_on_body).setVisibility(android.view.View.VISIBLE);
        }

        // SW表示内容
        setIqPlayerText(mTempPlayerSystem);

        // iq-p player 自動タイミング
        mTextViewPlayerTiming = mView.findViewById(R.id.iq_player_timing_textView);
        // Shows the stored result of the last timing measurement, not a fresh reading from the
        // device.
        setPlayerTimingText(globals.playerDelay);
        TextView textView = mView.findViewById(R.id.iq_player_timing_start_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the tap does nothing and no dialog appears.
                if (mBleMidi.status() == null) {
                    return;
                }
                // The spinner cannot be cancelled, which blocks a second measurement from
                // starting; each of the three outcomes below dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.Please_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // Created inside the click handler on the main thread, so the runnables posted
                // from the worker thread run where views may be touched.
                final Handler handler = new Handler();
                /*  UI処理以外 */
                new Thread(
                        new Runnable() {
                            public void run() {
                                // The measurement runs on a worker thread so the one-second sleeps
                                // do not block the UI.
                                MidiCommand midiCommand = new MidiCommand();
                                // 0 = 開始
                                midiCommand.playerTimingSet(mBleMidi, (byte) 0);
                                // 処理待ち loop
                                int step = 0;
                                // Polls once a second for at most 50 tries (about 50 seconds). A
                                // poll result of 3 ends with the Done text, 4 ends with the Error
                                // text and a message, and any other value keeps polling.
                                while (step < 50) {
                                    try {
                                        // An interruption is only logged; the loop goes on to poll
                                        // anyway.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        Log.e("MIDI Command", "InterruptedException");
                                    }
                                    int stateRet = midiCommand.playerTimingPollGet(mBleMidi);
                                    if (stateRet == 3) {
                                        // Written from the worker thread and read by the posted
                                        // runnable, which shows it through setPlayerTimingText.
                                        globals.playerDelay = 3;
                                        // 結果表示
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 処理待ちウインドウ解除
                                                progressDialog.dismiss();
                                                setPlayerTimingText(globals.playerDelay);
                                            }
                                        });
                                        break;
                                    } else if (stateRet == 4) {
                                        globals.playerDelay = 4;
                                        // 結果表示
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 処理待ちウインドウ解除
                                                progressDialog.dismiss();
                                                setPlayerTimingText(globals.playerDelay);
                                                // No message once the screen has gone (rotated or left).
                                                if (getActivity() == null) return;
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(R.string.Error)
                                                        .setMessage(R.string.Keystroke_msg)
                                                        .setPositiveButton(R.string.OK, null)
                                                        .show();
                                            }
                                        });
                                        break;
                                    }
                                    step++;
                                }
                                // step reaches 50 only when the loop ran out without a break,
                                // since both breaks leave it below 50. A timeout stores 4, which
                                // shows Error, with the Failed message.
                                if (step == 50) {
                                    // timeout
                                    globals.playerDelay = 4;
                                    // 結果表示
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 処理待ちウインドウ解除
                                            progressDialog.dismiss();
                                            setPlayerTimingText(globals.playerDelay);
                                            if (getActivity() == null) return;
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.Error)
                                                    .setMessage(R.string.Failed)
                                                    .setPositiveButton(R.string.OK, null)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        }
                ).start();
            }
        });

        // iq-player 最小音量
        mTextViewPlayerMinVol = mView.findViewById(R.id.iq_min_vol_textView_level);
        // Starts from the saved value, which equals mTempPlayerMinVol at this point.
        setPlayerMinVolText(globals.playerMinVol);

        // 連動切替スイッチ押下時の処理
        mCompoundButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isON) {
                        // The visible body and the button label follow the switch at once, while
                        // Globals keeps the old value until Done.
                        if (isON) {
                            // ON
                            mView.findViewById(R.id.iq_player_on_body).setVisibility(android.view.View.VISIBLE);
                            mTempPlayerSystem = 1;
                            setIqPlayerText(mTempPlayerSystem);
                        } else {
                            // OFF
                            mView.findViewById(R.id.iq_player_on_body).setVisibility(android.view.View.GONE);
                            mTempPlayerSystem = 0;
                            setIqPlayerText(mTempPlayerSystem);
                        }
                        // 送信
                        if (mBleMidi.status() != null) {
                            MidiCommand midiCommand = new MidiCommand();
                            // The live send lets the device follow the switch before saving;
                            // onDestroyView sends the saved value back if Done is never pressed.
                            midiCommand.playerSystemSet(mBleMidi, mTempPlayerSystem);
                        }
                    }
                }
        );

        // 最小音量「＋」
        mButtonPlus = mView.findViewById(R.id.iq_min_vol_button_plus);
        // Disabled at the top limit so the first tap cannot go past 30.
        if (mTempPlayerMinVol == 30)
            mButtonPlus.setEnabled(false);
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: from 29 a tap gives 30 and disables "+"; from 1 a tap gives 2 and
                // re-enables "-".
                mTempPlayerMinVol++;
                // The range 1 to 30 is kept by the button states, set from the value when the screen
                // opens. Reaching 30 disables "+", and leaving 1 (now 2) re-enables "-".
                if (mTempPlayerMinVol == 30)
                    mButtonPlus.setEnabled(false);
                else if (mTempPlayerMinVol == 2)
                    mButtonMinus.setEnabled(true);
                // 送信
                if (mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.playerMinVolSet(mBleMidi, mTempPlayerMinVol);
                }
                // 表示更新
                setPlayerMinVolText(mTempPlayerMinVol);
            }
        });

        // 最小音量「ー」
        mButtonMinus = mView.findViewById(R.id.iq_min_vol_button_minus);
        // Disabled at the bottom limit so the first tap cannot go below 1.
        if (mTempPlayerMinVol == 1)
            mButtonMinus.setEnabled(false);
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTempPlayerMinVol--;
                // Example: from 2 a tap gives 1 and disables "-"; from 30 a tap gives 29 and
                // re-enables "+".
                if (mTempPlayerMinVol == 1)
                    mButtonMinus.setEnabled(false);
                else if (mTempPlayerMinVol == 29)
                    mButtonPlus.setEnabled(true);
                // 送信
                if (mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.playerMinVolSet(mBleMidi, mTempPlayerMinVol);
                }
                // 表示更新
                setPlayerMinVolText(mTempPlayerMinVol);
            }
        });

        return mView;
    }

    /**
     * The value 1 shows ON; every other value shows OFF with the Default marker.
     */
    private void setIqPlayerText(byte playerSystem) {
        if (playerSystem == 1)
            mCompoundButton.setText(this.getString(R.string.ON));
        else
            mCompoundButton.setText(getString(R.string.OFF) + " (" + getString(R.string.Default) + ")");
    }

    /**
     * Both 1 and 3 show Done. A value outside 0 to 4 leaves the text as it was.
     */
    private void setPlayerTimingText(byte delay) {
        if (delay == 0)
            mTextViewPlayerTiming.setText(R.string.Not_yet);
        else if (delay == 1)
            mTextViewPlayerTiming.setText(R.string.Done);
        else if (delay == 2)
            mTextViewPlayerTiming.setText(R.string.Measurement);
        else if (delay == 3)
            mTextViewPlayerTiming.setText(R.string.Done);
        else if (delay == 4)
            mTextViewPlayerTiming.setText(R.string.Error);
    }

    /**
     * Only 15 gets the marker, so 15 reads "15 (Default)" and 20 reads "20".
     */
    private void setPlayerMinVolText(byte minVol) {
        if (minVol == 15) // デフォルト
            mTextViewPlayerMinVol.setText(String.valueOf(minVol) + " (" + getString(R.string.Default) + ")");
        else
            mTextViewPlayerMinVol.setText(String.valueOf(minVol));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        // After Done the working values equal Globals and nothing is sent here. Leaving by other
        // means still shows the difference, so the saved value is sent to undo the live edit.
        if (globals.playerSystem != mTempPlayerSystem) {
            // 送信
            if (mBleMidi.status() != null) {
                MidiCommand midiCommand = new MidiCommand();
                midiCommand.playerSystemSet(mBleMidi, globals.playerSystem);
            }
        }
        // The same undo for the minimum volume, which the "+" and "-" buttons may have changed on
        // the device.
        if (globals.playerMinVol != mTempPlayerMinVol) {
            // 送信
            if (mBleMidi.status() != null) {
                MidiCommand midiCommand = new MidiCommand();
                midiCommand.playerMinVolSet(mBleMidi, globals.playerMinVol);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        // The activity's menu items are cleared and a single Done action with id 0 is shown
        // instead; onOptionsItemSelected checks that id.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only id 0 runs the save; the method returns true for every item it receives.
        if (id == 0) {
            // Doneボタン
            boolean playerEdited = false;

            // iq-player 連動
            if (globals.playerSystem != mTempPlayerSystem) {
                // データに反映
                globals.playerSystem = mTempPlayerSystem;
                // A changed switch also sets two linked settings: ON gives continuousNoteOn 1 and
                // dumper 0, OFF gives continuousNoteOn 0 and dumper 1.
                playerEdited = true;
                // 関連設定
                if (globals.playerSystem == 1) {
                    globals.continuousNoteOn = 1;
                    globals.dumper = 0; // dumper無効
                } else {
                    globals.continuousNoteOn = 0;
                    globals.dumper = 1;   // dumperオン
                }
            }

            // iq-player 最小音量
            if (globals.playerMinVol != mTempPlayerMinVol) {
                // データに反映
                globals.playerMinVol = mTempPlayerMinVol;
                playerEdited = true;
            }

            // The values were already sent while editing, so only allSave is requested, and only
            // when something changed and the device is connected.
            if (playerEdited) {
                // 送信
                if (mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.allSave(mBleMidi);
                }
            }
            // Popping the back stack destroys the view; onDestroyView then finds Globals equal to
            // the working values and sends nothing.
            getFragmentManager().popBackStack();
        }
        return true;
    }
}
