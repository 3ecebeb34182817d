/*
 * Shows and edits the metronome settings kept in the shared Globals object (tempo, beat, volume
 * and running status) and mirrors them to a BLE MIDI device through MidiCommand. onCreateView
 * builds every listener and Runnable. The tempo buttons, beat radio group and volume bar write
 * Globals first, and send metronomeSet only while the metronome runs and a device is connected. A
 * 1-second poll started in onResume reads the device state and adopts it whenever the device's
 * running status differs from the local one, while a Timer-driven tempoBlink flashes the tempo
 * text. BlinkTimer, mHandler and the continue flags are shared by these paths, and onPause stops
 * all of them.
 */
package jp.co.ralrovia.ProRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class MetroFragment extends Fragment {
    /**
     * Application-wide state; the metronome values live here, so they outlast this fragment when
     * it is recreated.
     */
    Globals g;

    /**
     * Radio button currently drawn as selected (black text); the checked-change listener turns it
     * white before moving to the newly checked button.
     */
    private RadioButton mRadioButton;
    private RadioGroup mRadioGroup;
    private BleMidi mBleMidi;
    /**
     * Handler created in onCreateView on the main thread; it runs the poll and the long-press
     * repeaters, and it receives the posts from tempoBlink's timer thread.
     */
    private Handler mHandler;
    private Runnable mRunnablePoll;
    private Runnable mDownRepeat;
    private Runnable mUpRepeat;
    /**
     * Non-null only while the metronome runs. It is cancelled and replaced on every tempo change,
     * because a Timer task's period is fixed once it is scheduled.
     */
    private Timer BlinkTimer;
    /**
     * Set by a long press and cleared on release or cancel; mDownRepeat and mUpRepeat read these
     * flags to decide whether to keep repeating.
     */
    private boolean mDownContinue;
    private boolean mUpContinue;
    private TextView tempo;
    private View fragmentView;
    /**
     * Handles the "BLE_MIDI" local broadcast: the BLE icon is shown when the "Connect" extra is
     * true and hidden otherwise, and a missing extra counts as disconnected.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false))
                fragmentView.findViewById(R.id.metro_imageView_ble).setVisibility(View.VISIBLE);
            else
                fragmentView.findViewById(R.id.metro_imageView_ble).setVisibility(View.GONE);
       }
    };

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static MetroFragment newInstance(String param1, String param2) {
        MetroFragment fragment = new MetroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MetroFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_metro, container, false);

        // Globals is fetched before any listener is attached, because every handler below reads
        // and writes it.
        g = (Globals) getActivity().getApplication();

        mBleMidi = BleMidi.getInstance();
        // A non-null status means a device is connected.
        if (mBleMidi.status() != null) {
            fragmentView.findViewById(R.id.metro_imageView_ble).setVisibility(View.VISIBLE);
            // Settings are fetched from the device only once per application run. The flag is set
            // even when the reply has no ack, so a failed fetch is not retried and the existing
            // Globals values stay.
            if (!g.metroLoadFlag) {
                MidiCommand mc = new MidiCommand();
                MidiCommand.MetroData md = mc.metronomeGet(mBleMidi);
                if (md.ack) {
                    g.metroTempo = md.tempo;
                    g.metroBeat = md.beat;
                    g.metroVol = md.vol;
                }
                g.metroLoadFlag = true;
            }
        } else
            fragmentView.findViewById(R.id.metro_imageView_ble).setVisibility(View.GONE);
        // Registered on the application context here and unregistered in onDestroyView, so the
        // registration lasts as long as this view.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        tempo = fragmentView.findViewById(R.id.metro_textView_tempo);
        tempo.setText(String.valueOf(g.metroTempo));

        ImageButton button = fragmentView.findViewById(R.id.metro_imageButton_down);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the button go on to detect a long click. A press therefore
                // first steps the tempo by 1 here, and if the button is held, the long-click
                // listener starts the 10-step repeat.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        g.metroTempo--;
                        // Tempo is kept within 30..250 BPM; decrementing 30 gives 29, which is
                        // clamped back to 30.
                        if (g.metroTempo < 30) {
                            g.metroTempo = 30;
                        }
                        tempo.setText(String.valueOf(g.metroTempo));
                        // The device update and the blink restart happen only while running and
                        // connected; when stopped, the new tempo is only stored and shown.
                        if (g.metroStatus == 1) {
                            if (mBleMidi.status() != null) {
                                MidiCommand mc = new MidiCommand();
                                mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                                BlinkTimer.cancel();
                                BlinkTimer = new Timer();
                                // The period is a quarter beat in whole milliseconds. At 120 BPM
                                // it is 60000 / 120 / 4 = 125 ms, and at 30 BPM it is 500 ms. The
                                // first tick comes after 500 ms.
                                BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Releasing, or a cancelled gesture, clears the flag, and mDownRepeat stops
                        // rescheduling itself on its next run.
                        mDownContinue = false;
                        return false;
                }
                return false;
            }
        });

        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Hands over to mDownRepeat, which posts itself again every 300 ms while this flag
                // stays true.
                mDownContinue = true;
                mHandler.post(mDownRepeat);
                return false;
            }
        });

        button = fragmentView.findViewById(R.id.metro_imageButton_up);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        g.metroTempo++;
                        if (g.metroTempo > 250) {
                            g.metroTempo = 250;
                        }
                        tempo.setText(String.valueOf(g.metroTempo));
                        if (g.metroStatus == 1) {
                            if (mBleMidi.status() != null) {
                                MidiCommand mc = new MidiCommand();
                                mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                                BlinkTimer.cancel();
                                BlinkTimer = new Timer();
                                BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                            }
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mUpContinue = false;
                        return false;
                }
                return false;
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mUpContinue = true;
                mHandler.post(mUpRepeat);
                return false;
            }
        });

        ImageButton playButton = fragmentView.findViewById(R.id.metro_imageButton_play);
        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // With no device connected, the touch is consumed and nothing changes.
                        if (mBleMidi.status() == null) {
                            return true;
                        }
                        // Removed here and posted again at the end of this branch, so the polling
                        // cycle restarts right after the new state has been sent to the device.
                        mHandler.removeCallbacks(mRunnablePoll);

                        // Toggles the state. From 0, the blink timer starts and the stop icon is
                        // shown. From any other status, the timer is cancelled, the tempo text
                        // returns to white and the play icon is shown.
                        if (g.metroStatus == 0) {
                            playButton.setImageResource(R.drawable.stop_white);
                            BlinkTimer = new Timer();
                            BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                            g.metroStatus = 1;
                        } else {
                            playButton.setImageResource(R.drawable.play_green);
                            BlinkTimer.cancel();
                            BlinkTimer = null;
                            tempo.setTextColor(Color.WHITE);
                            g.metroStatus = 0;
                        }
                        // Before the metronome command, a running demo is stopped; if no demo is
                        // running, playback is stopped instead when it is running. Each query is
                        // retried once when the first reply lacks an ack.
                        MidiCommand mc = new MidiCommand();
                        MidiCommand.DemoData dd = mc.demoGet(mBleMidi);
                        if (!dd.ack) {
                            dd = mc.demoGet(mBleMidi);
                        }
                        if (dd.ack) {
                            if (dd.status == 1) {
                                mc.demoSet(mBleMidi, (byte) 0, (byte) 0);
                            } else {
                                MidiCommand.PlayData pd = mc.playGet(mBleMidi);
                                if (!pd.ack) {
                                    pd = mc.playGet(mBleMidi);
                                }
                                if (pd.ack) {
                                    if (pd.status == 1) {
                                        mc.playSet(mBleMidi, (byte) 0, (byte) 0);
                                    }
                                }
                            }
                        }
                        // Sent whether or not the demo and play queries were acknowledged.
                        mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                        mHandler.post(mRunnablePoll);
                        return true;
                }
                return false;
            }
        });

        SeekBar bar = fragmentView.findViewById(R.id.metro_seekBar);
        // Volume runs in steps from 0 to 11.
        bar.setMax(11);
        bar.setProgress(g.metroVol);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each drag step updates Globals only; the device is told once, when the touch is
                // released.
                g.metroVol = (byte)progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (g.metroStatus == 1) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        // The status is passed as a literal 1, which equals g.metroStatus inside
                        // this branch.
                        mc.metronomeSet(mBleMidi, (byte) 1, g.metroTempo, g.metroBeat, g.metroVol);
                    }
                }
            }
        });

        mHandler = new Handler();
        // Runs every 1000 ms from onResume until onPause. It acts only when the device's running
        // status differs from the local one; it then copies tempo, beat and volume from the device
        // and updates the icon, text, radio group and blink timer to match.
        mRunnablePoll = new Runnable() {
            @Override
            public void run() {
                if (mBleMidi.status() != null) {
                    MidiCommand mc = new MidiCommand();
                    MidiCommand.MetroData md = mc.metronomeGet(mBleMidi);
                    if (md.ack) {
                        if (md.status != g.metroStatus) {
                            g.metroStatus = md.status;
                            g.metroTempo = md.tempo;
                            g.metroBeat = md.beat;
                            g.metroVol = md.vol;
                            if (g.metroStatus == 1) {
                                playButton.setImageResource(R.drawable.stop_white);
                                tempo.setText(String.valueOf(g.metroTempo));
                                // Beat index 0..6 maps to radio buttons 1..7; any other value
                                // leaves the selection unchanged.
                                switch (g.metroBeat) {
                                    case 0:
                                        mRadioGroup.check(R.id.metro_radioButton1);
                                        break;
                                    case 1:
                                        mRadioGroup.check(R.id.metro_radioButton2);
                                        break;
                                    case 2:
                                        mRadioGroup.check(R.id.metro_radioButton3);
                                        break;
                                    case 3:
                                        mRadioGroup.check(R.id.metro_radioButton4);
                                        break;
                                    case 4:
                                        mRadioGroup.check(R.id.metro_radioButton5);
                                        break;
                                    case 5:
                                        mRadioGroup.check(R.id.metro_radioButton6);
                                        break;
                                    case 6:
                                        mRadioGroup.check(R.id.metro_radioButton7);
                                        break;
                                }
                                BlinkTimer = new Timer();
                                BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                            } else {
                                playButton.setImageResource(R.drawable.play_green);
                                BlinkTimer.cancel();
                                BlinkTimer = null;
                                tempo.setTextColor(Color.WHITE);
                            }
                        }
                    }
                } else {
                    // On disconnect, a running metronome is treated as stopped locally, and
                    // nothing is sent.
                    if (g.metroStatus == 1) {
                        g.metroStatus = 0;
                        playButton.setImageResource(R.drawable.play_green);
                        BlinkTimer.cancel();
                        BlinkTimer = null;
                        tempo.setTextColor(Color.WHITE);
                    }
                }
                // Posted again on every run, whichever branch was taken, so polling continues
                // until removeCallbacks.
                mHandler.postDelayed(this, 1000);
            }
        };

        mDownRepeat = new Runnable() {
            @Override
            public void run() {
                // Ends the repeat once the button has been released.
                if (!mDownContinue)
                    return;

                // At the lower bound the Runnable returns without posting itself again, so the
                // repeat ends even while the button is still held.
                if (g.metroTempo == 30)
                    return;

                // Steps of 10 with clamping: from 35 the next step gives 25, which is clamped to
                // 30, and the following run stops at the bound check above.
                g.metroTempo -= 10;
                if (g.metroTempo < 30) {
                    g.metroTempo = 30;
                }
                tempo.setText(String.valueOf(g.metroTempo));
                if (g.metroStatus == 1) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                        BlinkTimer.cancel();
                        BlinkTimer = new Timer();
                        BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                    }
                }
                mHandler.postDelayed(this, 300);
            }
        };

        // Mirror of mDownRepeat for the upper bound of 250: from 245 a step gives 255, which is
        // clamped to 250, and after that it stops posting itself.
        mUpRepeat = new Runnable() {
            @Override
            public void run() {
                if (!mUpContinue)
                    return;

                if (g.metroTempo == 250)
                    return;

                g.metroTempo += 10;
                if (g.metroTempo > 250) {
                    g.metroTempo = 250;
                }
                tempo.setText(String.valueOf(g.metroTempo));
                if (g.metroStatus == 1) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                        BlinkTimer.cancel();
                        BlinkTimer = new Timer();
                        BlinkTimer.schedule(new tempoBlink(), 500, 60000 / g.metroTempo / 4);// 1/4単位の繰り返し
                    }
                }
                mHandler.postDelayed(this, 300);
            }
        };

        mRadioGroup = fragmentView.findViewById(R.id.metro_radioGroup);
        // The initial selection is set from the stored beat before the listener is attached, so
        // this check does not trigger a device send.
        switch (g.metroBeat) {
            case 0:
                mRadioGroup.check(R.id.metro_radioButton1);
                break;
            case 1:
                mRadioGroup.check(R.id.metro_radioButton2);
                break;
            case 2:
                mRadioGroup.check(R.id.metro_radioButton3);
                break;
            case 3:
                mRadioGroup.check(R.id.metro_radioButton4);
                break;
            case 4:
                mRadioGroup.check(R.id.metro_radioButton5);
                break;
            case 5:
                mRadioGroup.check(R.id.metro_radioButton6);
                break;
            case 6:
                mRadioGroup.check(R.id.metro_radioButton7);
                break;
        }
        // The checked button's text is drawn black to mark it as selected.
        mRadioButton = fragmentView.findViewById(mRadioGroup.getCheckedRadioButtonId());
        mRadioButton.setTextColor(Color.BLACK);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 arrives when the group is cleared, and then there is no button to look up.
                if (checkedId == -1) {
                    return;
                }
                mRadioButton.setTextColor(Color.WHITE);
                mRadioButton = fragmentView.findViewById(checkedId);
                // The beat index comes from the button label: "-" gives 0, "2".."6" give 1..5, and
                // any other label gives 6.
                if (mRadioButton.getText().equals("-"))
                    g.metroBeat = 0;
                else if (mRadioButton.getText().equals("2"))
                    g.metroBeat = 1;
                else if (mRadioButton.getText().equals("3"))
                    g.metroBeat = 2;
                else if (mRadioButton.getText().equals("4"))
                    g.metroBeat = 3;
                else if (mRadioButton.getText().equals("5"))
                    g.metroBeat = 4;
                else if (mRadioButton.getText().equals("6"))
                    g.metroBeat = 5;
                else
                    g.metroBeat = 6;
                mRadioButton.setTextColor(Color.BLACK);

                if (g.metroStatus == 1) {
                    if (mBleMidi.status() != null) {
                        MidiCommand mc = new MidiCommand();
                        mc.metronomeSet(mBleMidi, g.metroStatus, g.metroTempo, g.metroBeat, g.metroVol);
                    }
                }
            }
        });

        return fragmentView;
    }

    /**
     * Counts quarter-beat ticks 0..3 and turns the tempo text green on tick 0 and white otherwise,
     * so the text flashes once per beat for a quarter of it. run executes on the Timer thread, so
     * the colour change is posted to mHandler, and cnt is only touched inside that posted
     * Runnable.
     */
    private class tempoBlink extends TimerTask {
        int cnt;

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    // A tick that arrives after stopping changes nothing, so the white colour set
                    // on stop stays.
                    if (g.metroStatus == 1) {
                        if (cnt == 0) {
                            tempo.setTextColor(Color.GREEN);
                        } else {
                            tempo.setTextColor(Color.WHITE);
                        }
                        cnt++;
                        if (cnt > 3) {
                            cnt = 0;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // mHandler and mRunnablePoll already exist here, because onCreateView runs before
        // onResume.
        mHandler.post(mRunnablePoll);
        super.onResume();
    }

    @Override
    public void onPause() {
        // All repeating work stops so that nothing touches the view while paused. The local status
        // is reset to 0 without sending a command, so if the device is still running, the first
        // poll after onResume adopts its status and restarts the blink.
        mHandler.removeCallbacks(mRunnablePoll);
        mHandler.removeCallbacks(mDownRepeat);
        mHandler.removeCallbacks(mUpRepeat);
        if (BlinkTimer != null)
            BlinkTimer.cancel();
        g.metroStatus = 0;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
    }

}
