/*
 * Runs a record and playback screen for a device reached over a BLE MIDI link. It starts and stops
 * playback or recording on one of ten banks, adjusts speed, transpose and volume, and erases a
 * bank. It can also read a bank into a new .mid entry in the media store or send a chosen .mid
 * file into a bank. Device commands go through MidiCommand on the shared BleMidi, and bank and
 * play/rec state sit in the application-wide Globals object, so they outlive this fragment's
 * views. A main-thread Handler polls the device every 500 ms while the fragment is resumed and
 * rebuilds buttons and the bank highlight from its replies; mPollingFlag is lowered around user
 * exchanges and transfers so the poll only reschedules itself. Bulk transfers run on worker
 * threads in 35-byte blocks numbered 0 to 127, with one retry per block, a cancelable progress
 * dialog and the screen kept on.
 */
package jp.co.ralrovia.ProRecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * View references are rebound in onCreateView on each view creation, while playBank, playStatus
 * and recStatus live in Globals, so the poll and the bank listeners can rebuild the screen from
 * them after the views are recreated.
 */
public class RecFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores its two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Byte count of the bank about to be read, as returned by recUpStartSet in the upload handler.
     * It sets how many 35-byte blocks the read loop asks for and the progress maximum bankSize/35;
     * for example 100 bytes gives blocks of 35, 35 and 30 and a maximum of 2.
     */
    private int bankSize;
    private BleMidi mBleMidi;
    private ImageButton mImageButtonPlay;
    private ImageButton mImageButtonDownload;
    private ImageButton mImageButtonRec;
    private ImageButton mImageButtonStop;
    private ImageButton mImageButtonUpload;
    private ImageButton mImageButtonTrash;
    private ImageButton mImageButtonMail;
    /**
     * Set by the Cancel button of a transfer progress dialog on the main thread and checked by the
     * worker loop before each block; each transfer resets it to false just before its thread
     * starts.
     */
    private boolean stopFlag;
    /**
     * True while FLAG_KEEP_SCREEN_ON has been added for a transfer; the first poll that runs with
     * mPollingFlag raised clears both the window flag and this field.
     */
    private boolean keepScreenFlag = false;
    private FileOutputStream mFileOutputStream;
    private View rootView;
    /**
     * The application object cast to Globals in onCreate; it carries playBank, playStatus,
     * recStatus, playSpeed, playTranspose, playVol, permissionWrite and fileNumber for every
     * handler here.
     */
    Globals globals;
    private RadioGroup mRadioGroup1;
    private RadioGroup mRadioGroup2;
    private TextView mTextViewSpeed;
    private TextView mTextViewTranspose;
    private TextView mTextViewVol;
    /**
     * Created in onCreateView on the main thread, so the poll runs there and worker threads use it
     * to post warnings back to the UI.
     */
    private Handler mHandler;
    /**
     * The poll body; it reposts itself every 500 ms and is started in onResume and removed in
     * onPause.
     */
    private Runnable mRunnablePoll;
    /**
     * The text-highlighted button of each radio group. Either can be null when the current bank
     * belongs to the other group, since RG1 and RG2 null the other group's field and bankUpdate
     * reads an unchecked group.
     */
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    /**
     * Kept as fields so code can detach a listener, call check or clearCheck, and re-attach it
     * without triggering a bank change or a device command.
     */
    private RG1 rg1;
    private RG2 rg2;
    /**
     * Toggled by bankBlink on each poll tick while the device and the screen agree that play or
     * rec is running, making the bank highlight go off and on every other tick.
     */
    private boolean mBlink;
    /**
     * While false, the poll skips its device queries and only reschedules itself. It is written by
     * the main thread and by the erase and transfer worker threads, and each path that lowers it
     * raises it again on its exits.
     */
    private boolean mPollingFlag = true;
    private int fileNumber;
    /**
     * Parallel lists filled by mediaStoreDialog: entry i of fileList is a display name and entry i
     * of uriIdList its media-store row id. onActivityResult looks up the chosen row by
     * globals.fileNumber.
     */
    private ArrayList<String> fileList = new ArrayList<>();
    private ArrayList<Integer> uriIdList = new ArrayList<>();

    public RecFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that packs both strings into the argument bundle before the framework attaches the
     * fragment.
     */
    public static RecFragment newInstance(String param1, String param2) {
        RecFragment fragment = new RecFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs an attached activity; the cast holds only when the application class is Globals.
        globals = (Globals) getActivity().getApplication();

        // 最初に許可を得る
        if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one matched in onRequestPermissionsResult; when permission is
            // already granted no callback comes and permissionWrite is set directly below.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else
            globals.permissionWrite = true;
    }

    /**
     * Both outcomes call subButton(true), which reads the just-stored permissionWrite to enable or
     * grey out upload, download and mail, while trash is enabled either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1 ) {
            // An interrupted request delivers empty results, which count as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                globals.permissionWrite = true;
                subButton(true);
            } else {
                globals.permissionWrite = false;
                subButton(true); // ボタン色を濃くする
            }
        }

    }

    /**
     * Listens for the local "BLE_MIDI" broadcast and shows or hides the BLE indicator from its
     * boolean "Connect" extra; a missing extra counts as disconnected.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // rootView is read here, so the receiver is registered only after inflation in
            // onCreateView and unregistered in onDestroyView.
            boolean connect = intent.getBooleanExtra("Connect", false);
            if(connect) {
                rootView.findViewById(R.id.rec_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.rec_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Inflates the layout, restores each control from Globals and wires every button and listener.
     * It returns before the poll starts, because polling begins only in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_rec, container, false);

        // A null status() is treated throughout as no connection: the indicator is hidden, most
        // buttons do nothing, and the poll falls back to recPlayStop if play or rec was active.
        mBleMidi = BleMidi.getInstance();
        if(mBleMidi.status() != null) {
            rootView.findViewById(R.id.rec_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.rec_imageView_ble).setVisibility(View.GONE);
        }

        // Notify when the state changes
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // Ten banks are split over two radio groups: banks 0 to 4 map to buttons 1 to 5 in group
        // 1, and banks 5 to 9 to buttons 6 to 10 in group 2.
        mRadioGroup1 = rootView.findViewById(R.id.rec_radioGroup1);
        mRadioGroup2 = rootView.findViewById(R.id.rec_radioGroup2);
        // A playBank outside 0 to 9 checks nothing in either group.
        switch (globals.playBank) {
            case 0:
                mRadioGroup1.check(R.id.rec_radioButton1);
                break;
            case 1:
                mRadioGroup1.check(R.id.rec_radioButton2);
                break;
            case 2:
                mRadioGroup1.check(R.id.rec_radioButton3);
                break;
            case 3:
                mRadioGroup1.check(R.id.rec_radioButton4);
                break;
            case 4:
                mRadioGroup1.check(R.id.rec_radioButton5);
                break;
            case 5:
                mRadioGroup2.check(R.id.rec_radioButton6);
                break;
            case 6:
                mRadioGroup2.check(R.id.rec_radioButton7);
                break;
            case 7:
                mRadioGroup2.check(R.id.rec_radioButton8);
                break;
            case 8:
                mRadioGroup2.check(R.id.rec_radioButton9);
                break;
            case 9:
                mRadioGroup2.check(R.id.rec_radioButton10);
                break;
        }
        // インスタンス保持
        mRadioButton1 = rootView.findViewById(mRadioGroup1.getCheckedRadioButtonId());
        // findViewById on an unchecked group's id returns no button, so only the field for the
        // current bank's group is used for the dark highlight that follows.
        mRadioButton2 = rootView.findViewById(mRadioGroup2.getCheckedRadioButtonId());
        // 選択中のRadioButtonを濃い色にする
        if(globals.playBank <= 4)
          mRadioButton1.setTextColor(Color.parseColor("darkgray"));
        else
          mRadioButton2.setTextColor(Color.parseColor("darkgray"));

        // バンク選択
        rg1 = new RG1();
        // Listeners are attached after the initial check so restoring the saved bank does not run
        // RG1 or RG2 and send a play command.
        mRadioGroup1.setOnCheckedChangeListener(rg1);
        rg2 = new RG2();
        mRadioGroup2.setOnCheckedChangeListener(rg2);

        // Speed runs over steps 0 to 10; each step indexes Constants.speed for its label, so that
        // table needs at least 11 entries.
        SeekBar seekBar = rootView.findViewById(R.id.rec_seekBar_speed);
        seekBar.setMax(10);
        seekBar.setProgress(globals.playSpeed);
        mTextViewSpeed = rootView.findViewById(R.id.rec_textView_speed);
        mTextViewSpeed.setText(Constants.speed[globals.playSpeed]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move updates Globals and the label, but the device hears the new speed
                // only when the thumb is released during playback; when stopped, the play button
                // sends the stored value.
                globals.playSpeed = (byte) progress;
                mTextViewSpeed.setText(Constants.speed[globals.playSpeed]);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A disconnected device makes the release a no-op, and the stored speed still
                // stands for the next play.
                if(globals.playStatus == 1) { // データ再生中のみ有効
                    // 再生速度設定
                    if (mBleMidi.status() == null) return;
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.playSpeedSet(mBleMidi, globals.playSpeed);
                }
            }
        });
        SeekBar seekBar1 = rootView.findViewById(R.id.rec_seekBar_transpose);
        // Transpose is stored offset by 64, where 64 means no shift, and the bar spans 0 to 48.
        // For example playTranspose 66 gives progress 26 and label "+2", and progress 0 stores 40
        // with label "-24".
        seekBar1.setMax(48);
        seekBar1.setProgress(globals.playTranspose - 64 + 24);
        mTextViewTranspose = rootView.findViewById(R.id.rec_textView_transpose);
        // Only positive shifts get a plus sign; zero and negative values come from String.valueOf,
        // so 64 reads "0" and 60 reads "-4".
        if(globals.playTranspose - 64 > 0)
            mTextViewTranspose.setText("+" + String.valueOf(globals.playTranspose - 64));
        else
            mTextViewTranspose.setText(String.valueOf(globals.playTranspose - 64));
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                globals.playTranspose = (byte) (progress + 64 - 24);
                if(globals.playTranspose - 64 > 0)
                    mTextViewTranspose.setText("+" + String.valueOf(globals.playTranspose - 64));
                else
                    mTextViewTranspose.setText(String.valueOf(globals.playTranspose - 64));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(globals.playStatus == 1) { // データ再生中のみ有効
                    if (mBleMidi.status() == null) return;
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.playTransposeSet(mBleMidi, globals.playTranspose);
                }
            }
        });
        SeekBar seekBar2 = rootView.findViewById(R.id.rec_seekBar_vol);
        // Volume runs over steps 0 to 11 and each step indexes Constants.playVol for the label; as
        // with speed, the device is updated only on release during playback.
        seekBar2.setMax(11);
        seekBar2.setProgress(globals.playVol);
        mTextViewVol = rootView.findViewById(R.id.rec_textView_vol);
        mTextViewVol.setText(Constants.playVol[globals.playVol]);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                globals.playVol = (byte) progress;
                mTextViewVol.setText(Constants.playVol[globals.playVol]);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(globals.playStatus == 1) { // データ再生中のみ有効
                    if (mBleMidi.status() == null) return;
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.playVolSet(mBleMidi, globals.playVol);
                }
            }
        });

        // small button
        mImageButtonPlay = rootView.findViewById(R.id.rec_imageButton_play);
        // Starts playback of the selected bank on ACTION_DOWN. It checks that no demo song is
        // running, then sends volume, transpose and speed so the device plays with this screen's
        // settings.
        mImageButtonPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false hands every other action to the default handling; only the down
                // event triggers the command.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // With no connection the touch is consumed and nothing changes.
                if(mBleMidi.status() == null) return true;
                // Lowered for the duration of the exchanges below and raised again at the end,
                // since no path in this handler returns early after this point.
                mPollingFlag = false;

                int ret;
                MidiCommand midiCommand = new MidiCommand();
                // A missing ack is reported as a failure; a demo status of 1 shows the demo
                // warning and sends no play command.
                MidiCommand.DemoData demoData = midiCommand.demoGet(mBleMidi);
                if(demoData.ack) {
                    if(demoData.status == 1) {
                        warningMessage(R.string.Demo_songs_playback);
                    } else {
                        // The code reads playSet's result as 0 for started, 2 for a bank with no
                        // data, and anything else as a failure.
                        ret = midiCommand.playSet(mBleMidi, (byte) 1, globals.playBank);
                        if(ret == 0) {
                            // 音量、移調、再生速度設定
                            midiCommand.playVolSet(mBleMidi, globals.playVol);
                            // Sent after playSet succeeds, so these values apply to the playback
                            // that has just begun.
                            midiCommand.playTransposeSet(mBleMidi, globals.playTranspose);
                            midiCommand.playSpeedSet(mBleMidi, globals.playSpeed);
                            // disable button
                            mImageButtonRec.setEnabled(false);
                            // Play becomes disabled but stays untinted, marking the running mode,
                            // while Rec is greyed; the 0xAA808080 filter marks disabled buttons
                            // and Color.TRANSPARENT enabled or active ones throughout.
                            mImageButtonRec.setColorFilter(0xAA808080);
                            mImageButtonPlay.setEnabled(false);
                            mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
                            mImageButtonStop.setEnabled(true);
                            mImageButtonStop.setColorFilter(Color.TRANSPARENT);
                            subButton(false);
                            // Setting playStatus to 1 is what lets Stop, the seek bars and the
                            // bank listeners act as "playing", and it stops the poll from
                            // re-adopting this playback.
                            globals.playStatus = 1;
                        } else if(ret == 2) {
                            warningMessage(R.string.No_data);
                        } else
                            warningMessage(R.string.Failed);
                    }
                } else
                    warningMessage(R.string.Failed);
                mPollingFlag = true;
                return true;
            }
        });
        mImageButtonRec = rootView.findViewById(R.id.rec_imageButton_rec);
        // Same guard sequence as Play, but it starts recording with recSet and treats any non-zero
        // result as failure.
        mImageButtonRec.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if(mBleMidi.status() == null) return true;
                mPollingFlag = false;

                int ret;
                MidiCommand midiCommand = new MidiCommand();
                MidiCommand.DemoData demoData = midiCommand.demoGet(mBleMidi);
                if(demoData.ack) {
                    if(demoData.status == 1) {
                        warningMessage(R.string.Demo_songs_playback);
                    } else {
                        ret = midiCommand.recSet(mBleMidi, (byte) 1, globals.playBank);
                        if(ret == 0) {
                            // disable button
                            mImageButtonRec.setEnabled(false);
                            mImageButtonRec.setColorFilter(Color.TRANSPARENT);
                            mImageButtonPlay.setEnabled(false);
                            mImageButtonPlay.setColorFilter(0xAA808080);
                            mImageButtonStop.setEnabled(true);
                            mImageButtonStop.setColorFilter(Color.TRANSPARENT);
                            // disable radiogroup
                            for(int i = 0; i < mRadioGroup1.getChildCount(); ++i) {
                                // Both radio groups are disabled while recording so the bank
                                // cannot change mid-take. During playback they stay enabled,
                                // because a new bank then restarts playback through RG1 or RG2.
                                View radioButton = mRadioGroup1.getChildAt(i);
                                radioButton.setEnabled(false);
                            }
                            for(int i = 0; i < mRadioGroup2.getChildCount(); ++i) {
                                View radioButton = mRadioGroup2.getChildAt(i);
                                radioButton.setEnabled(false);
                            }
                            subButton(false);
                            // recStatus 1 is cleared by Stop, by the poll when the device reports
                            // idle, or by recPlayStop.
                            globals.recStatus = 1;
                        } else
                            warningMessage(R.string.Failed);
                    }
                } else
                    warningMessage(R.string.Failed);
                mPollingFlag = true;
                return true;
            }
        });
        mImageButtonStop = rootView.findViewById(R.id.rec_imageButton_stop);
        // Stop starts greyed, because nothing is running when the view is first built.
        mImageButtonStop.setColorFilter(0xAA808080);
        // Stops whichever of play or rec the local state says is running. The buttons are reset
        // before any device command, so the screen returns to idle even when disconnected.
        mImageButtonStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    // Non-down events are consumed here, unlike the other buttons, which return
                    // false for them.
                    return true;
                }
                // common
                mImageButtonRec.setEnabled(true);
                mImageButtonRec.setColorFilter(Color.TRANSPARENT);
                mImageButtonPlay.setEnabled(true);
                mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
                mImageButtonStop.setEnabled(false);
                mImageButtonStop.setColorFilter(0xAA808080);
                // Lowered during the stop command and raised just before returning.
                mPollingFlag = false;

                MidiCommand midiCommand = new MidiCommand();
                // Play or Rec Stop
                if(globals.playStatus == 1) {
                    // playStatus is tested first, so at most one stop command is sent; the local
                    // status is cleared whether or not the device was reachable.
                    if (mBleMidi.status() != null)
                        midiCommand.playSet(mBleMidi, (byte) 0, globals.playBank);
                    globals.playStatus = 0;
                } else if(globals.recStatus == 1) {
                    // Only the rec branch re-enables the radio groups, since playback never
                    // disabled them.
                    if (mBleMidi.status() != null)
                        midiCommand.recSet(mBleMidi, (byte) 0, globals.playBank);
                    // enable radiogroup
                    for(int i = 0; i < mRadioGroup1.getChildCount(); ++i) {
                        View radioButton = mRadioGroup1.getChildAt(i);
                        radioButton.setEnabled(true);
                    }
                    for(int i = 0; i < mRadioGroup2.getChildCount(); ++i) {
                        View radioButton = mRadioGroup2.getChildAt(i);
                        radioButton.setEnabled(true);
                    }
                    globals.recStatus = 0;
                }
                // enable button
                subButton(true);
                // Redraws the current bank's highlight, which a blink phase of the poll may have
                // left cleared.
                bankUpdate();

                mPollingFlag = true;
                return true;
            }
        });
        // The no-argument Handler binds to the main thread's looper here, so the poll and every
        // mHandler.post from a worker thread run on the UI thread.
        mHandler = new Handler();
        // Reconciles the screen with the device every 500 ms. It asks playGet first and recGet
        // only when nothing is playing, adopts any play or rec the screen did not start, blinks
        // the bank while both sides agree, and returns to idle when the device reports neither.
        mRunnablePoll = new Runnable() {
            @Override
            public void run() {
                // Rescheduling instead of returning keeps the 500 ms loop alive through a
                // transfer, so polling resumes by itself once the worker raises the flag.
                if(mPollingFlag == false) {
                    mHandler.postDelayed(this, 500);
                    return;
                }

                // スリープ禁止を解除
                if(keepScreenFlag) {
                    // The screen-on flag set for a transfer is cleared here, on the first tick
                    // after the transfer's thread has raised mPollingFlag.
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    keepScreenFlag = false;
                }

                // Without a connection nothing is queried, and an active local play or rec is
                // reset by recPlayStop further down.
                if(mBleMidi.status() != null) {
                    MidiCommand midiCommand = new MidiCommand();
                    MidiCommand.PlayData playData = midiCommand.playGet(mBleMidi);
                    if (playData.ack) {
                        // Status 1 means the device is playing; any other value goes on to the
                        // recording query.
                        if(playData.status == 1) {
                            // The device plays while the screen thinks it is idle, so the screen
                            // adopts that playback; when both already agree, the branch below only
                            // blinks the bank.
                            if(globals.playStatus == 0) {
                                // バンクの濃淡制御
                                if (globals.playBank <= 4) {
                                    // The old highlight is removed with the listener detached so
                                    // clearCheck cannot send a command. Its text is whitened
                                    // before playBank is overwritten, because the bank decides
                                    // which group to clear.
                                    mRadioGroup1.setOnCheckedChangeListener(null);
                                    mRadioGroup1.clearCheck();
                                    mRadioButton1.setTextColor(Color.parseColor("white"));
                                    mRadioGroup1.setOnCheckedChangeListener(rg1);
                                } else {
                                    mRadioGroup2.setOnCheckedChangeListener(null);
                                    mRadioGroup2.clearCheck();
                                    mRadioButton2.setTextColor(Color.parseColor("white"));
                                    mRadioGroup2.setOnCheckedChangeListener(rg2);
                                }
                                // The device's bank replaces the local one, and bankUpdate then
                                // checks and darkens the matching button.
                                globals.playStatus = playData.status;
                                globals.playBank = playData.bank;
                                // disable button
                                mImageButtonRec.setEnabled(false);
                                mImageButtonRec.setColorFilter(0xAA808080);
                                mImageButtonPlay.setEnabled(false);
                                mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
                                mImageButtonStop.setEnabled(true);
                                mImageButtonStop.setColorFilter(Color.TRANSPARENT);
                                subButton(false);
                                // バンクの濃淡update
                                bankUpdate();
                            } else {
                                // バンク点滅
                                bankBlink();
                            }
                        } else {
                            // Queried only after playGet reported no playback, so a device that
                            // reports both is treated as playing.
                            MidiCommand.RecData recData = midiCommand.recGet(mBleMidi);
                            if (recData.ack) {
                                if(recData.status == 1) {
                                    // Mirrors the playback adoption, with the recording layout:
                                    // Play greyed, Rec untinted as the active mode, and both radio
                                    // groups disabled.
                                    if(globals.recStatus == 0) {
                                        // バンクの濃淡制御
                                        if (globals.playBank <= 4) {
                                            // Same detach, clear and whiten sequence as for
                                            // playback, so the old bank's highlight is gone before
                                            // recData.bank replaces playBank.
                                            mRadioGroup1.setOnCheckedChangeListener(null);
                                            mRadioGroup1.clearCheck();
                                            mRadioButton1.setTextColor(Color.parseColor("white"));
                                            mRadioGroup1.setOnCheckedChangeListener(rg1);
                                        } else {
                                            mRadioGroup2.setOnCheckedChangeListener(null);
                                            mRadioGroup2.clearCheck();
                                            mRadioButton2.setTextColor(Color.parseColor("white"));
                                            mRadioGroup2.setOnCheckedChangeListener(rg2);
                                        }
                                        // Adopts the device's recording state and bank; bankUpdate
                                        // below then darkens the adopted bank's button.
                                        globals.recStatus = recData.status;
                                        globals.playBank = recData.bank;
                                        // disable button
                                        mImageButtonRec.setEnabled(false);
                                        mImageButtonRec.setColorFilter(Color.TRANSPARENT);
                                        mImageButtonPlay.setEnabled(false);
                                        mImageButtonPlay.setColorFilter(0xAA808080);
                                        mImageButtonStop.setEnabled(true);
                                        mImageButtonStop.setColorFilter(Color.TRANSPARENT);
                                        // disable radiogroup
                                        for (int i = 0; i < mRadioGroup1.getChildCount(); ++i) {
                                            View radioButton = mRadioGroup1.getChildAt(i);
                                            radioButton.setEnabled(false);
                                        }
                                        for (int i = 0; i < mRadioGroup2.getChildCount(); ++i) {
                                            View radioButton = mRadioGroup2.getChildAt(i);
                                            radioButton.setEnabled(false);
                                        }
                                        subButton(false);
                                        // バンクの濃淡update
                                        bankUpdate();
                                    } else {
                                        // バンク点滅
                                        bankBlink();
                                    }
                                } else {
                                     // The device reports neither play nor rec, so a locally
                                     // active mode has ended on the device and the screen returns
                                     // to idle. Playback does not touch the radio groups because
                                     // it never disabled them.
                                     if(globals.playStatus == 1) {
                                        // Stop push
                                        globals.playStatus = 0;
                                        // enable button
                                        mImageButtonRec.setEnabled(true);
                                        mImageButtonRec.setColorFilter(Color.TRANSPARENT);
                                        mImageButtonPlay.setEnabled(true);
                                        mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
                                        mImageButtonStop.setEnabled(false);
                                        mImageButtonStop.setColorFilter(0xAA808080);
                                        subButton(true);
                                        // バンクの濃淡update
                                        bankUpdate();
                                    } else if (globals.recStatus == 1) {
                                        // Stop push
                                        globals.recStatus = 0;
                                        // enable button
                                        mImageButtonRec.setEnabled(true);
                                        mImageButtonRec.setColorFilter(Color.TRANSPARENT);
                                        mImageButtonPlay.setEnabled(true);
                                        mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
                                        mImageButtonStop.setEnabled(false);
                                        mImageButtonStop.setColorFilter(0xAA808080);
                                        // enable radiogroup
                                        for(int i = 0; i < mRadioGroup1.getChildCount(); ++i) {
                                            View radioButton = mRadioGroup1.getChildAt(i);
                                            radioButton.setEnabled(true);
                                        }
                                        for(int i = 0; i < mRadioGroup2.getChildCount(); ++i) {
                                            View radioButton = mRadioGroup2.getChildAt(i);
                                            radioButton.setEnabled(true);
                                        }
                                        subButton(true);
                                        // バンクの濃淡update
                                        bankUpdate();
                                    }
                                }
                            } else {
                                // With no rec ack the device state is unknown; an active local
                                // mode is dropped through recPlayStop, which sends no command.
                                if(globals.playStatus == 1 || globals.recStatus == 1)
                                    recPlayStop();
                            }
                        }
                    } else {
                        // A missing play ack is handled the same way as a missing rec ack.
                        if(globals.playStatus == 1 || globals.recStatus == 1)
                            recPlayStop();
                    }
                } else {
                    // A lost connection during play or rec returns the screen to idle.
                    if(globals.playStatus == 1 || globals.recStatus == 1)
                        recPlayStop();
                }

                // Reposting at the end means one tick at a time; onPause removes the pending
                // repost.
                mHandler.postDelayed(this, 500);
            }
        };

        // Reads the selected bank from the device into a new .mid file. It checks for a running
        // demo, asks recUpStartSet for the bank size, then asks for a file name and hands over to
        // uploadMediaStore.
        mImageButtonUpload = rootView.findViewById(R.id.rec_imageButton_upload);
        mImageButtonUpload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Disconnected touches are consumed with no action.
                if(mBleMidi.status() == null) return true;
                mPollingFlag = false;

                // デモソング動作中は操作できない
                MidiCommand midiCommand = new MidiCommand();
                // As in Play and Rec, a missing ack is a failure and a running demo blocks the
                // operation; polling is raised again on each early return.
                MidiCommand.DemoData demoData = midiCommand.demoGet(mBleMidi);
                if(demoData.ack) {
                    if(demoData.status == 1) {
                        warningMessage(R.string.Demo_songs_playback);
                        mPollingFlag = true;
                        return true;
                    }
                    // The code reads 0 as an empty bank and -1 as a failure; any other value is
                    // the byte count the transfer will read.
                    bankSize = midiCommand.recUpStartSet(mBleMidi, globals.playBank);
                    mPollingFlag = true;
                    // Polling is already raised again, so the poll can run while the name dialog
                    // is open; uploadMediaStore lowers it once the output stream is open.
                    if(bankSize == 0) {
                        warningMessage(R.string.No_data);
                        return true;
                    } else if (bankSize == -1) {
                        warningMessage(R.string.Failed);
                        return true;
                    }

                    // A single-line text field whose Done action closes the keyboard; its text
                    // becomes the file's display name and title.
                    final EditText editView = new EditText(getActivity());
                    editView.setInputType(InputType.TYPE_CLASS_TEXT);
                    editView.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.Filename);
                    alert.setView(editView);
                    alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name does not start the transfer.
                            if(editView.getText().length() != 0) {
                                dialog.dismiss();
                                // The name is passed without an extension; uploadMediaStore
                                // appends ".mid" and adds " (n)" on a name clash.
                                uploadMediaStore(editView.getText().toString());
                            }
                        }
                    });

                    // Cancel only closes the dialog and starts no transfer.
                    alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //何もしない
                        }
                    });
                    // show() returns at once, so the handler finishes and raises polling before
                    // any name is chosen.
                    alert.show();
                } else
                    warningMessage(R.string.Failed);
                mPollingFlag = true;
                return true;
            }
        });

        mImageButtonDownload = rootView.findViewById(R.id.rec_imageButton_download);
        // Lets the user pick a .mid file and send it to the device bank; the pick comes back to
        // onActivityResult under request code 160.
        mImageButtonDownload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Sending a file needs a connection, so the chooser is not opened without one.
                if(mBleMidi.status() == null) return true;

                mediaStoreDialog(160);
                return true;
            }
        });

        mImageButtonMail = rootView.findViewById(R.id.rec_imageButton_mail);
        // Lets the user pick a .mid file to send by mail under request code 120; no connection is
        // needed, so there is no status check here.
        mImageButtonMail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                mediaStoreDialog(120);
                return true;
            }
        });

        mImageButtonTrash = rootView.findViewById(R.id.rec_imageButton_trash);
        // Erases the selected bank after a yes/no confirmation. The demo check runs before the
        // dialog, and the erase itself runs on a worker thread.
        mImageButtonTrash.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                if(mBleMidi.status() == null) return true;
                // Lowered for the demo check; every exit of this handler raises it again.
                mPollingFlag = false;

                // デモソング動作中は操作できない
                MidiCommand midiCommand = new MidiCommand();
                MidiCommand.DemoData demoData = midiCommand.demoGet(mBleMidi);
                if(demoData.ack) {
                    if(demoData.status == 1) {
                        warningMessage(R.string.Demo_songs_playback);
                        mPollingFlag = true;
                        return true;
                    }
                } else {
                    warningMessage(R.string.Failed);
                    mPollingFlag = true;
                    return true;
                }

                // The dialog is not modal in code flow: show() returns at once and the handler
                // continues to the polling reset below.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.Confirm);
                alert.setMessage(R.string.Delete_msg);
                alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An indeterminate spinner, since the erase is a single command with no
                        // progress steps.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.Please_wait));
                        progressDialog.setCancelable(true);
                        progressDialog.show();

                        // Created inside the click callback on the main thread, so runnables
                        // posted to it run on the UI thread.
                        final Handler handler = new Handler();
                        // Lowered here on the main thread, where the poll runs, so no poll
                        // exchange starts before the erase.
                        mPollingFlag = false;
                        new Thread(new Runnable() { // 非同期処理
                            @Override
                            public void run() {
                                int ret;
                                MidiCommand midiCommand = new MidiCommand();
                                // Runs off the main thread; a return value of 0 is taken as
                                // success.
                                ret = midiCommand.eraseSet(mBleMidi, globals.playBank);
                                // Polling resumes as soon as the erase returns, whatever its
                                // result.
                                mPollingFlag = true;
                                progressDialog.dismiss();
                                // The warning is posted to the main thread because warningMessage
                                // builds a dialog.
                                if(ret != 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            warningMessage(R.string.Failed);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                alert.setNegativeButton(R.string.No, null);
                alert.show();

                // Raised here because the confirmation is still open; the Yes handler lowers it
                // again before starting the erase.
                mPollingFlag = true;
                return true;
            }
        });

        return rootView;
    }

    /**
     * Lists .mid audio files from the external media store, sorted by title without regard to
     * case. It fills fileList and uriIdList and shows FileDialogFragment with this fragment as
     * target; the user's choice then arrives in onActivityResult with the same request code.
     */
    void mediaStoreDialog(int request) {
        ContentResolver resolver = Globals.getContext().getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The MIME type for the "mid" extension is looked up and used as the only selection
        // argument of the query.
        String mime = mimeTypeMap.getMimeTypeFromExtension("mid");
        String[] selectionArgs = new String[]{mime};
        // タイトル通りの順番で取得
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.MIME_TYPE + "=?", selectionArgs, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
        // A null cursor or an empty result both end in the No data warning below.
        if (cursor != null && cursor.moveToFirst()) {
            // Arrays are sized to every returned row, but only the first idx slots are filled with
            // names that pass the extension check.
            int count = cursor.getCount();
            String[] nameArray = new String[count];
            int[] idArray = new int[count];

            int idx = 0;
            do {
                // Rows lacking a display name or id column are skipped rather than failing the
                // listing.
                int file_idx = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                if(file_idx != -1) {
                    String file_name = cursor.getString(file_idx);
                    // Takes the text after the last dot, and the comparison is case-sensitive.
                    // "take.1.mid" gives "mid" and is kept, "song.MID" gives "MID" and is dropped,
                    // and a name with no dot is compared whole.
                    String extName = file_name.substring(file_name.lastIndexOf(".") + 1);
                    if(extName.equals("mid")) {
                        int uri_idx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        if (uri_idx != -1) {
                            nameArray[idx] = file_name;
                            idArray[idx] = cursor.getInt(uri_idx);
                            idx++;
                        }
                    }
                }
            } while (cursor.moveToNext());

            // Rows may exist while none has a lower-case .mid name; that case also reports No
            // data.
            if(idx == 0) {
                cursor.close();
                warningMessage(R.string.No_data);
                return;
            }
            // 閉じる
            cursor.close();

            // -1 marks no selection; onActivityResult ignores a result while globals.fileNumber is
            // still -1.
            globals.fileNumber = -1; // select OFF
            FileDialogFragment files = new FileDialogFragment();
            Bundle args = new Bundle();
            // Both lists are rebuilt together, keeping their indexes paired.
            fileList.clear();
            uriIdList.clear();
            for (int i = 0; i < idx; ++i) {
                fileList.add(nameArray[i]);
                uriIdList.add(idArray[i]);
            }
            args.putStringArrayList("FILE_LIST", fileList);
            args.putStringArrayList("ID_LIST", fileList);
            args.putIntegerArrayList("ID_LIST", uriIdList);
            files.setArguments(args);
            // The request code given to the dialog becomes the requestCode of onActivityResult,
            // choosing mail (120) or download to device (160).
            files.setTargetFragment(this, request);

            // Shown under the tag "fire"; the choice comes back through onActivityResult.
            files.show(getFragmentManager(), "fire");
        } else {
            if (cursor != null) cursor.close();
            warningMessage(R.string.No_data);
        }
    }

    // ファイル選択ダイアログから戻ってきたときの処理  --------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the file choice that FileDialogFragment returns; any other request code is
        // passed to the superclass.
        switch(requestCode) {
            case 120:
                // Needs an OK result, a non-empty list and a selection. globals.fileNumber indexes
                // uriIdList, so it must be a valid index from the most recent listing.
                if (resultCode == Activity.RESULT_OK && fileList.size() > 0 && globals.fileNumber != -1) {
                    // Rebuilds the content URI of the chosen row from its id so it can be attached
                    // to the mail.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, uriIdList.get(globals.fileNumber));
                    emailUri(uri);
                }
                break;
            case 160:
                // Loads the chosen file, checks its size and header, then sends it to the current
                // bank in 35-byte blocks on a worker thread.
                if (resultCode == Activity.RESULT_OK && fileList.size() > 0 && globals.fileNumber != -1) {

                    // The same id lookup as the mail case, opened for reading this time.
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, uriIdList.get(globals.fileNumber));
                    ContentResolver resolver =Globals.getContext().getContentResolver();
                    // The stream is closed on every path, a failed read included.
                    try (InputStream inputStream = resolver.openInputStream(uri)) {
                        // available() is taken as the file length, and the limit is 131066 bytes;
                        // larger files are refused before anything is sent.
                        int length = inputStream.available();
                        if (length > 131066) {
                            inputStream.close();
                            warningMessage(R.string.File_size_error);
                            return;
                        }
                        // The whole file is read into memory at once, within the size limit above.
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        final byte[] fileData = new byte[length];
                        final int final_length = length;
                        // A stream that ends before length bytes throws EOFException, caught below.
                        new DataInputStream(bis).readFully(fileData);
                        // ファイルクローズ
                        inputStream.close();
                        // 形式をチェック
                        if (length < 10 || fileData[0] != 0x4d || fileData[1] != 0x54 || fileData[2] != 0x68 || fileData[3] != 0x64) {
                            // The first four bytes must be the Standard MIDI File header chunk ID
                            // "MThd", and the file must reach the format field below; anything
                            // else is rejected before the device is contacted.
                            warningMessage(R.string.Not_supported_file);
                            // This return and the other early ones leave through the try block,
                            // which closes the stream.
                            return;
                        }
                        // Bytes 8 and 9 hold the big-endian format word of the MIDI header; only
                        // format 0, a single-track file, is accepted.
                        if (fileData[8] != 0 || fileData[9] != 0) { // 非対応のデータ
                            warningMessage(R.string.Not_supported_file);
                            return;
                        }

                        // A connection dropped during the checks ends the download silently.
                        if (mBleMidi.status() == null) return;
                        final MidiCommand midiCommand = new MidiCommand();

                        // Lowered before the start command; every exit of the transfer thread, and
                        // this failure path, raises it again.
                        mPollingFlag = false;
                        // Announces the target bank and the total length to the device; any
                        // non-zero result aborts before a block is sent.
                        if (midiCommand.recDlStartSet(mBleMidi, globals.playBank, final_length) != 0) {
                            mPollingFlag = true;
                            warningMessage(R.string.Failed);
                            return;
                        }

                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle(R.string.Information);
                        progressDialog.setMessage(getString(R.string.Please_wait));
                        // The maximum counts whole 35-byte blocks, for example 2 for a 100-byte
                        // file.
                        progressDialog.setMax((final_length / 35));
                        progressDialog.setProgress(0);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopFlag = true;
                            }
                        });
                        progressDialog.show();
                        // The screen stays on during the transfer; the first poll after the thread
                        // raises mPollingFlag clears it.
                        keepScreenFlag = true;
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Reset just before the thread starts, so a Cancel press from an earlier
                        // transfer cannot end this one.
                        stopFlag = false;
                        // Sends the file in 35-byte blocks on a worker thread. The dialog's Cancel
                        // sets stopFlag, which the loop sees before the next block.
                        new Thread(new Runnable() { // 非同期処理
                            @Override
                            public void run() {
                                // Each iteration copies the next 35 bytes and advances index and
                                // data_count together. For 100 bytes the blocks are 0 to 34, 35 to
                                // 69, then 70 to 99 plus five zero bytes, and data_count goes 100,
                                // 65, 30, -5.
                                byte[] buf = new byte[35];
                                int data_count = final_length;  // data size count
                                int index = 0;
                                int sequence = 0;
                                MidiCommand midiCommand = new MidiCommand();

                                while (data_count > 0) {
                                    // ダイアログキャンセル時の処理
                                    if (stopFlag) {
                                        // Cancel ends the loop without sending recDlEnd.
                                        mPollingFlag = true;
                                        return;
                                    }
                                    // １データfix
                                    if (data_count >= 35) {
                                        // A full block is copied straight from the file data.
                                        for (int i = 0; i < 35; i++, index++)
                                            buf[i] = fileData[index];
                                    } else {
                                        // The last, short block is filled with the remaining bytes
                                        // and padded with zeros, so the device always receives 35
                                        // bytes.
                                        for (int i = 0; i < data_count; i++, index++)
                                            buf[i] = fileData[index];
                                        for (int i = data_count; i < 35; i++)
                                            buf[i] = 0;
                                    }
                                    // Each block carries its sequence number as a byte, and a
                                    // failed send is retried once with the same number and data.
                                    int ret = midiCommand.recDlData2(mBleMidi, (byte) sequence, buf);
                                    if (ret != 0) { // リトライ
                                        ret = midiCommand.recDlData2(mBleMidi, (byte) sequence, buf);
                                    }
                                    // After two failures the transfer stops: the dialog is
                                    // dismissed, polling resumes and the warning is posted to the
                                    // main thread.
                                    if (ret != 0) {
                                        progressDialog.dismiss();
                                        mPollingFlag = true;

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                warningMessage(R.string.Failed);
                                            }
                                        });
                                        return;
                                    }
                                    // Update progress value
                                    progressDialog.incrementProgressBy(1);
                                    // Next sequence count
                                    sequence++;
                                    // Sequence numbers run 0 to 127 and then wrap, so block 128 is
                                    // sent as 0 again.
                                    if (sequence > 127) sequence = 0;
                                    // Driving data_count below zero after a short final block is
                                    // what ends the loop.
                                    data_count -= 35;
                                }

                                // Sent only after every block succeeded.
                                midiCommand.recDlEnd(mBleMidi);
                                progressDialog.dismiss();

                                mPollingFlag = true;
                            }
                        }).start();
                    } catch (IOException e) {
                        // Open, read and close errors, including a stream that ends early, are all
                        // reported as one failure.
                        warningMessage(R.string.Failed);
                    }
                }
                break;
            // Request codes other than 120 and 160 go to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens a mail app with the chosen file attached. If no activity can take the intent, nothing
     * is started and no message is shown.
     */
    private void emailUri(Uri uri) {
        // From Android 10 it sends with ACTION_SEND and the message/rfc822 type; older versions
        // use ACTION_SENDTO with a bare mailto: URI. Both attach the file as EXTRA_STREAM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run directly, so the first poll runs on the next main-loop pass,
        // after the resume has finished.
        mHandler.post(mRunnablePoll);
    }

    /**
     * Stops polling and returns the local play and rec state, and the buttons, to idle. The next
     * onResume poll rebuilds them from the device.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending 500 ms repost, so no poll runs while the fragment is paused.
        mHandler.removeCallbacks(mRunnablePoll);
        recPlayStop();
    }

    /**
     * Alternates the current bank's highlight on each call. One phase clears its check and whitens
     * its text, the other restores it through bankUpdate, so the bank flashes once per second at
     * the poll rate.
     */
    private void bankBlink() {
        // The listener is detached during clearCheck so the blink cannot count as a bank change.
        if(mBlink) {
            if (globals.playBank <= 4) {
                mRadioGroup1.setOnCheckedChangeListener(null);
                mRadioGroup1.clearCheck();
                mRadioGroup1.setOnCheckedChangeListener(rg1);
                mRadioButton1.setTextColor(Color.parseColor("white"));
            } else {
                mRadioGroup2.setOnCheckedChangeListener(null);
                mRadioGroup2.clearCheck();
                mRadioGroup2.setOnCheckedChangeListener(rg2);
                mRadioButton2.setTextColor(Color.parseColor("white"));
            }
            // The next call takes the restore branch.
            mBlink = false;
        } else {
            bankUpdate();
            mBlink = true;
        }
    }

    /**
     * Checks the button for globals.playBank with both listeners detached, so no play command is
     * sent. It then re-reads the checked button of each group and darkens the one for the current
     * bank.
     */
    private void bankUpdate() {
        mRadioGroup1.setOnCheckedChangeListener(null);
        mRadioGroup2.setOnCheckedChangeListener(null);
        // The same bank-to-button mapping as in onCreateView; a bank outside 0 to 9 checks
        // nothing.
        switch (globals.playBank) {
            case 0:
                mRadioGroup1.check(R.id.rec_radioButton1);
                break;
            case 1:
                mRadioGroup1.check(R.id.rec_radioButton2);
                break;
            case 2:
                mRadioGroup1.check(R.id.rec_radioButton3);
                break;
            case 3:
                mRadioGroup1.check(R.id.rec_radioButton4);
                break;
            case 4:
                mRadioGroup1.check(R.id.rec_radioButton5);
                break;
            case 5:
                mRadioGroup2.check(R.id.rec_radioButton6);
                break;
            case 6:
                mRadioGroup2.check(R.id.rec_radioButton7);
                break;
            case 7:
                mRadioGroup2.check(R.id.rec_radioButton8);
                break;
            case 8:
                mRadioGroup2.check(R.id.rec_radioButton9);
                break;
            case 9:
                mRadioGroup2.check(R.id.rec_radioButton10);
                break;
        }
        // Listeners are restored only after the programmatic check is done.
        mRadioGroup1.setOnCheckedChangeListener(rg1);
        mRadioGroup2.setOnCheckedChangeListener(rg2);
        // インスタンス保持
        mRadioButton1 = rootView.findViewById(mRadioGroup1.getCheckedRadioButtonId());
        // A group with no checked button yields no view, matching the null cases of mRadioButton1
        // and mRadioButton2.
        mRadioButton2 = rootView.findViewById(mRadioGroup2.getCheckedRadioButtonId());
        // 選択中のRadioButtonを濃い色にする
        if(globals.playBank <= 4)
            mRadioButton1.setTextColor(Color.parseColor("darkgray"));
        else
            mRadioButton2.setTextColor(Color.parseColor("darkgray"));
    }

    /**
     * Sets the four secondary buttons. With true, upload, download and mail follow permissionWrite
     * while trash is enabled regardless; with false, all four are disabled and greyed.
     */
    void subButton(boolean status) {
        // true is passed when the screen returns to idle, false when play or rec starts.
        if(status) {
            if(globals.permissionWrite) {
                // enable button
                mImageButtonUpload.setEnabled(true);
                mImageButtonUpload.setColorFilter(Color.TRANSPARENT);
                // enable button
                mImageButtonDownload.setEnabled(true);
                mImageButtonDownload.setColorFilter(Color.TRANSPARENT);
                // enable button
                mImageButtonMail.setEnabled(true);
                mImageButtonMail.setColorFilter(Color.TRANSPARENT);
            } else { // disable button
                mImageButtonUpload.setEnabled(false);
                mImageButtonUpload.setColorFilter(0xAA808080);
                mImageButtonDownload.setEnabled(false);
                mImageButtonDownload.setColorFilter(0xAA808080);
                mImageButtonMail.setEnabled(false);
                mImageButtonMail.setColorFilter(0xAA808080);
            }
            // enable button
            mImageButtonTrash.setEnabled(true);
            mImageButtonTrash.setColorFilter(Color.TRANSPARENT);
        } else {
            // disable button
            mImageButtonUpload.setEnabled(false);
            mImageButtonUpload.setColorFilter(0xAA808080);
            mImageButtonDownload.setEnabled(false);
            mImageButtonDownload.setColorFilter(0xAA808080);
            mImageButtonMail.setEnabled(false);
            mImageButtonMail.setColorFilter(0xAA808080);
            mImageButtonTrash.setEnabled(false);
            mImageButtonTrash.setColorFilter(0xAA808080);
        }
    }

    /**
     * Returns the screen to idle without sending any device command. It is used when the device is
     * unreachable or stops answering, and from onPause.
     */
    void recPlayStop() {
        // Stop push
        // enable button
        mImageButtonRec.setEnabled(true);
        // Play and Rec are re-enabled and Stop greyed, matching the layout after a Stop press.
        mImageButtonRec.setColorFilter(Color.TRANSPARENT);
        mImageButtonPlay.setEnabled(true);
        mImageButtonPlay.setColorFilter(Color.TRANSPARENT);
        mImageButtonStop.setEnabled(false);
        mImageButtonStop.setColorFilter(0xAA808080);
        // enable radiogroup
        if(globals.recStatus == 1) {
            for(int i = 0; i < mRadioGroup1.getChildCount(); ++i) {
                View radioButton = mRadioGroup1.getChildAt(i);
                radioButton.setEnabled(true);
            }
            for(int i = 0; i < mRadioGroup2.getChildCount(); ++i) {
                View radioButton = mRadioGroup2.getChildAt(i);
                radioButton.setEnabled(true);
            }
        }
        // Both statuses are cleared after the recStatus test above, since that test decides
        // whether the radio groups are re-enabled.
        globals.playStatus = 0;
        globals.recStatus = 0;
        // Re-enables the secondary buttons according to permissionWrite, then redraws the bank
        // highlight.
        subButton(true);
        bankUpdate();
    }

    /**
     * Must run on the main thread. Worker threads reach it through mHandler.post; once the screen
     * has gone (rotated or left) nothing is shown.
     */
    void warningMessage(int message) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Warning)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Handles a bank chosen in group 1 (banks 0 to 4). During playback it first asks the device to
     * switch bank and keeps the old bank if that fails; on success it moves the highlight here and
     * clears group 2 if the previous bank was there.
     */
    private class RG1 implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // clearCheck calls this listener with -1, so that value is ignored.
            if(checkedId == -1)
                return;
            // Only an active playback with a connection needs the device to switch; otherwise the
            // choice is just stored for the next play or rec.
            if(mBleMidi.status() != null && globals.playStatus == 1) {
                mPollingFlag = false;
                RadioButton radioButton = rootView.findViewById(checkedId);
                // The bank comes from the button's label minus one, so labels must be the numbers
                // 1 to 10; a label "3" gives bank 2.
                byte newBank = (byte) (Integer.parseInt(radioButton.getText().toString()) - 1);
                MidiCommand midiCommand = new MidiCommand();
                // Restarts playback on the new bank. As with the Play button, 2 is read as an
                // empty bank.
                int ret = midiCommand.playSet(mBleMidi, (byte) 1, newBank);

                if(ret != 0) {
                    if(ret == 2) {
                        // When the old bank sits in group 2, group 1's new check is cleared so
                        // only the still-playing bank stays selected; playBank is left unchanged.
                        if(globals.playBank >= 5) mRadioGroup1.clearCheck();
                        warningMessage(R.string.No_data);
                        mPollingFlag = true;
                        return;
                    }
                    if(globals.playBank >= 5) mRadioGroup1.clearCheck();
                    warningMessage(R.string.Failed);
                    mPollingFlag = true;
                    return;
                }
                mPollingFlag = true;
            }
            // Reached on success or when not playing: the previous group 1 highlight is whitened
            // before the field moves to the newly checked button.
            if(mRadioButton1 != null) mRadioButton1.setTextColor(Color.parseColor("white"));
            mRadioButton1 = rootView.findViewById(checkedId);
            byte bank = (byte) (Integer.parseInt(mRadioButton1.getText().toString()) - 1);
            mRadioButton1.setTextColor(Color.parseColor("darkgray"));
            // playBank still holds the previous bank here, which is why it is overwritten last.
            if(globals.playBank >= 5) {
                mRadioGroup2.setOnCheckedChangeListener(null);
                mRadioGroup2.clearCheck();
                mRadioButton2.setTextColor(Color.parseColor("white"));
                mRadioButton2 = null;
                mRadioGroup2.setOnCheckedChangeListener(rg2);
            }
            // Stored as bank 0 to 4; the poll, play, rec, upload and erase all read it.
            globals.playBank = bank;
        }
    }

    /**
     * Mirror of RG1 for group 2, banks 5 to 9, clearing group 1 when the previous bank was there.
     */
    private class RG2 implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ignores the -1 callback that clearCheck produces.
            if(checkedId == -1)
                return;
            // As in RG1, the device is told only while playing with a connection.
            if(mBleMidi.status() != null && globals.playStatus == 1) {
                mPollingFlag = false;
                RadioButton radioButton = rootView.findViewById(checkedId);
                byte newBank = (byte) (Integer.parseInt(radioButton.getText().toString()) - 1);
                MidiCommand midiCommand = new MidiCommand();
                int ret = midiCommand.playSet(mBleMidi, (byte) 1, newBank);

                if(ret != 0) {
                    if(ret == 2) {
                        if(globals.playBank <= 4) mRadioGroup2.clearCheck();
                        warningMessage(R.string.No_data);
                        mPollingFlag = true;
                        return;
                    }
                    if(globals.playBank <= 4) mRadioGroup2.clearCheck();
                    warningMessage(R.string.Failed);
                    mPollingFlag = true;
                    return;
                }
                mPollingFlag = true;
            }
            // Moves the dark highlight within group 2 to the new button.
            if(mRadioButton2 != null) mRadioButton2.setTextColor(Color.parseColor("white"));
            mRadioButton2 = rootView.findViewById(checkedId);
            byte bank = (byte) (Integer.parseInt(mRadioButton2.getText().toString()) - 1);
            mRadioButton2.setTextColor(Color.parseColor("darkgray"));
            // The previous bank was in group 1, so that group is cleared with its listener
            // detached and its button field nulled.
            if(globals.playBank <= 4) {
                mRadioGroup1.setOnCheckedChangeListener(null);
                mRadioGroup1.clearCheck();
                mRadioButton1.setTextColor(Color.parseColor("white"));
                mRadioButton1 = null;
                mRadioGroup1.setOnCheckedChangeListener(rg1);
            }
            // Written last, for the same reason as in RG1.
            globals.playBank = bank;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Reads the current bank from the device into a file at a plain path. It uses the same block
     * protocol as uploadMediaStore: recUpData2 per 35-byte block with one retry, then recUpEnd.
     */
    private void upload(final String fileName) {

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.Information);
        progressDialog.setMessage(getString(R.string.Please_wait));
        // Progress maximum in whole blocks of the bank size set by recUpStartSet.
        progressDialog.setMax((bankSize/35));
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                stopFlag = true;
            }
        });
        progressDialog.show();

        // Reset before the file is opened and before the thread starts.
        stopFlag = false;
        try {
            // If the file cannot be created, the dialog is dismissed and a warning shown; polling
            // has not been lowered yet.
            mFileOutputStream = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            progressDialog.dismiss();
            warningMessage(R.string.Failed);
            return;
        }
        // Lowered only after the file is open, so the early return above leaves polling running.
        mPollingFlag = false;
        keepScreenFlag = true;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(new Runnable() { // 非同期処理
            @Override
            public void run() {
                byte[] buf = new byte[35];
                int sequence = 0;
                // Counts down from the bank size; the final block writes only the bytes still due.
                int data_count = bankSize;
                MidiCommand midiCommand = new MidiCommand();

                while (data_count > 0) {
                    // ダイアログキャンセル時の処理
                    if(stopFlag) {
                        // Cancel closes the file with whatever was received so far and ends
                        // without recUpEnd.
                        try {
                            mFileOutputStream.flush();
                            mFileOutputStream.close();
                        } catch (IOException e) {
                        }
                        mPollingFlag = true;
                        return;
                    }
                    // Fills buf with the block for this sequence number.
                    int ret = midiCommand.recUpData2(mBleMidi, (byte) sequence, buf);
                    if (ret != 0) { // リトライ処理
                        ret = midiCommand.recUpData2(mBleMidi, (byte) sequence, buf); // 再送
                    }
                    // After a second failure the file is left open and the warning is posted to
                    // the main thread.
                    if (ret != 0) {
                        progressDialog.dismiss();
                        mPollingFlag = true;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                warningMessage(R.string.Failed);
                            }
                        });
                        return;
                    }
                    try {
                        // For bankSize 100 the writes are 35, 35 and then 30 bytes, so the file
                        // matches the bank length.
                        if (data_count >= 35)
                            mFileOutputStream.write(buf, 0, 35);
                        else
                            mFileOutputStream.write(buf, 0, data_count);
                    } catch (IOException e) {
                        // A write error closes the file, ends the transfer and posts a warning.
                        try { mFileOutputStream.close(); } catch (IOException ignored) { }
                        progressDialog.dismiss();
                        mPollingFlag = true;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                warningMessage(R.string.Failed);
                            }
                        });
                        return;
                    }

                    // Update progress value
                    progressDialog.incrementProgressBy(1);
                    // Next sequence count
                    sequence++;
                    if (sequence > 127) sequence = 0;
                    // Data count
                    data_count -= 35;
                }

                // Ends the read on the device before the file is flushed and closed.
                midiCommand.recUpEnd(mBleMidi);
                progressDialog.dismiss();
                // A flush or close failure is reported, but recUpEnd has already been sent.
                try {
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                } catch (IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            warningMessage(R.string.Failed);
                        }
                    });
                }
                mPollingFlag = true;
            }
        }).start();

    }

    /**
     * Reads the current bank from the device into a new audio/midi entry in the media store. It
     * first creates the entry under a free name, then streams the bank into it on a worker thread.
     * On Android 10 and later the entry stays pending until done, and a cancelled or failed
     * transfer deletes it.
     */
    private void uploadMediaStore(final String fileName) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.Information);
        progressDialog.setMessage(getString(R.string.Please_wait));
        // Progress maximum in whole 35-byte blocks of bankSize.
        progressDialog.setMax((bankSize/35));
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                stopFlag = true;
            }
        });
        progressDialog.show();
        // Reset before the naming loop and the thread start.
        stopFlag = false;

        // The resolver is final so the worker thread can update or delete the entry.
        final ContentResolver resolver = Globals.getContext().getContentResolver();
        Uri collection;
        // Android 10 and later use the primary external volume's audio collection; older versions
        // use the external audio content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // 同名のファイルが存在しないか調べて番号を振る
        final ContentValues songDetails = new ContentValues();
        // The suffix stays empty on the first pass and becomes " (n)" from the second.
        String conflict_number = "";
        int sname_number = 0;
        // Loops until insert returns a row. A null from insert is taken as a name clash:
        // sname_number goes up, and the next pass tries "name (1)", then "name (2)".
        while (true) {
            songDetails.clear();
            // For the name "take", the passes try "take.mid", then "take (1).mid", then "take
            // (2).mid".
            if(sname_number != 0) conflict_number = " (" + sname_number + ")";
            songDetails.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName + conflict_number + ".mid");
            songDetails.put(MediaStore.Audio.Media.TITLE, fileName + conflict_number);
            songDetails.put(MediaStore.Audio.Media.MIME_TYPE, "audio/midi");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // IS_PENDING 1 keeps the new entry hidden from other apps until the code sets it
                // back to 0.
                songDetails.put(MediaStore.Audio.Media.IS_PENDING, 1);
            } else {
                // Before Android 10 the entry's DATA column gives a full path in the public
                // Downloads folder, with the same suffixed name.
                String directoryPub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                songDetails.put(MediaStore.Audio.Media.DATA, directoryPub + "/" + fileName + conflict_number + ".mid");
            }
            final Uri songContentUri = resolver.insert(collection, songDetails);

            // Incremented before the null test, so a failed pass moves the next one to the next
            // number.
            sname_number += 1;

            if (songContentUri != null) {
                try {
                    // Opened in "w" mode; the worker thread writes each received block here.
                    final OutputStream output = resolver.openOutputStream(songContentUri, "w");
                    // Without a stream the entry's pending flag is cleared and the method returns
                    // without reading from the device.
                    if (output == null) {
                        // error
                        progressDialog.dismiss();
                        warningMessage(R.string.Failed);
                        songDetails.clear();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                            resolver.update(songContentUri, songDetails,null, null);
                        }
                        return;
                    }

                    // Polling is lowered and the screen kept on only once the stream exists.
                    mPollingFlag = false;
                    keepScreenFlag = true;
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Reads the bank block by block into the stream. Cancel, a device failure and
                    // a write failure each clear the pending flag and delete the entry, so no
                    // partial file stays in the media store.
                    new Thread(new Runnable() { // 非同期処理
                        @Override
                        public void run() {
                            byte[] buf = new byte[35];
                            int sequence = 0;
                            // The size comes from the recUpStartSet call in the upload handler; a
                            // non-positive count skips the loop and goes straight to recUpEnd.
                            int data_count = bankSize;
                            MidiCommand midiCommand = new MidiCommand();

                            // Stops when data_count falls to zero or below after the last,
                            // possibly short, block.
                            while (data_count > 0) {
                                // ダイアログキャンセル時の処理
                                if (stopFlag) {
                                    // The stream is closed before the entry is deleted; any error
                                    // on close is ignored on this path.
                                    try {
                                        output.flush();
                                        output.close();
                                    } catch (IOException e) {
                                    }
                                    mPollingFlag = true;
                                    songDetails.clear();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                        resolver.update(songContentUri, songDetails, null, null);
                                    }
                                    // Pending is cleared before delete on Android 10 and later,
                                    // and the delete itself runs on every version.
                                    resolver.delete(songContentUri, null, null);
                                    return;
                                }
                                // Each block is requested by its sequence number and retried once
                                // on failure.
                                int ret = midiCommand.recUpData2(mBleMidi, (byte) sequence, buf);
                                if (ret != 0) { // リトライ処理
                                    ret = midiCommand.recUpData2(mBleMidi, (byte) sequence, buf); // 再送
                                }

                                // Only a received block is written; two failed requests take the
                                // else branch below.
                                if (ret == 0) {
                                    try {
                                        // Writes 35 bytes, or only the remaining data_count bytes
                                        // for the final block.
                                        if (data_count >= 35)
                                            output.write(buf, 0, 35);
                                        else
                                            output.write(buf, 0, data_count);
                                    } catch (IOException e) {
                                        try { output.close(); } catch (IOException ignored) { }
                                        progressDialog.dismiss();
                                        mPollingFlag = true;

                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                warningMessage(R.string.Failed);
                                            }
                                        });
                                        songDetails.clear();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                            resolver.update(songContentUri, songDetails, null, null);
                                        }
                                        resolver.delete(songContentUri, null, null);
                                        return;
                                    }
                                } else {
                                    // A device failure dismisses the dialog, resumes polling and
                                    // posts the warning before the entry is removed; the stream is
                                    // not closed on this path.
                                    progressDialog.dismiss();
                                    mPollingFlag = true;

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            warningMessage(R.string.Failed);
                                        }
                                    });
                                    // Cleanup after a device failure: pending cleared on Android
                                    // 10 and later, then the entry deleted.
                                    songDetails.clear();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                        resolver.update(songContentUri, songDetails, null, null);
                                    }
                                    resolver.delete(songContentUri, null, null);
                                    return;
                                }

                                // Update progress value
                                progressDialog.incrementProgressBy(1);
                                // Next sequence count
                                sequence++;
                                // Sequence numbers wrap from 127 back to 0, as in the download
                                // loop.
                                if (sequence > 127) sequence = 0;
                                // Data count
                                data_count -= 35;
                            }

                            // Ends the read on the device, then flushes and closes the stream.
                            midiCommand.recUpEnd(mBleMidi);
                            progressDialog.dismiss();
                            try {
                                output.flush();
                                output.close();
                            } catch (IOException e) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        warningMessage(R.string.Failed);
                                    }
                                });
                            }
                            // Clearing IS_PENDING publishes the finished file; this runs even when
                            // close failed and a warning was posted.
                            songDetails.clear();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                                resolver.update(songContentUri, songDetails, null, null);
                            }
                            mPollingFlag = true;
                        }
                    }).start();

                    // Leaves the naming loop once the worker thread has started.
                    break;
                } catch (IOException e) {
                    // A failure to open the output stream is reported, and on Android 10 and later
                    // the entry's pending flag is cleared before returning.
                    progressDialog.dismiss();
                    warningMessage(R.string.Failed);
                    songDetails.clear();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        songDetails.put(MediaStore.Audio.Media.IS_PENDING, 0);
                        resolver.update(songContentUri, songDetails, null, null);
                    }
                    return;
                }
            }
        }
    }
}
