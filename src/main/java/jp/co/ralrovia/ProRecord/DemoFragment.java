/*
 * Lets the user pick one of ten demo banks and start or stop demo playback on a Bluetooth MIDI
 * board, and keeps the selection, play state and volume stored in the shared Globals application
 * object in step with the board. onCreateView wires touch handlers on ten bank rows, the play,
 * next and back buttons and a volume slider; each handler updates Globals and, when a connection
 * exists, sends MidiCommand messages. onResume starts a 500 ms Timer whose boxPolling task posts
 * work through mHandler onto the main thread. That work reads the board's demo state on every
 * second tick, adopts it, and makes the playing row blink. onPause stops the timer, and a local
 * "BLE_MIDI" broadcast shows or hides the connection icon.
 */
package jp.co.ralrovia.ProRecord;

import android.app.AlertDialog;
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class DemoFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Both argument keys are only written, by newInstance; nothing in this class reads them back.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Application-wide state that outlives this fragment's views. demoBank is the selected row
     * index and must stay within 0..9 because it indexes mTextView. demoStatus is 1 while a demo
     * plays and 0 when stopped. demoVol is the slider value, and playBank is used when stopping
     * continuous playback.
     */
    Globals globals;
    /**
     * Shared connection object from BleMidi.getInstance(); throughout this class a non-null
     * status() is treated as "connected".
     */
    private BleMidi mBleMidi;
    private View mView;
    private ImageButton mImageButtonPlay,mImageButtonNext,mImageButtonBack;
    /**
     * Ten bank rows indexed by bank number, so mTextView[globals.demoBank] is always the
     * highlighted one. White marks the selection and grey #A5A5A5 marks the rest.
     */
    private TextView[] mTextView;
    /**
     * Counts polling ticks since the last onResume; its low bit picks both the query ticks and the
     * blink phase.
     */
    private int mPollingCycle;
    /**
     * Created in onResume on the main thread, so posted Runnables run where views may be changed.
     */
    private Handler mHandler;
    /**
     * Replaced with a new Timer at every restart, because a java.util.Timer cannot be scheduled
     * again once cancel() has been called on it.
     */
    private Timer mTimer;
    //BLE 接続状態の通知を受け取る Receiver を定義
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Runs for each "BLE_MIDI" local broadcast. A missing "Connect" extra defaults to false,
        // so it hides the icon.
        @Override
        public void onReceive(Context context, Intent intent) {
            //message received from local service.
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.demo_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.demo_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    public DemoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment demoFragment.
     */
    public static DemoFragment newInstance(String param1, String param2) {
        // Packs both strings into the argument Bundle, which the framework keeps and restores with
        // the fragment.
        DemoFragment fragment = new DemoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No extra setup; all view and listener work happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, registers the BLE receiver and attaches every listener. Timer-related
     * handlers assume onResume has already created mTimer before any touch arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_demo, container, false);
        // Bluetooth Midi のインスタンスを取得
        mBleMidi = BleMidi.getInstance();
        // Sets the icon's first state from the current connection, since the receiver only reacts
        // to later changes.
        if ( mBleMidi.status() != null ){
            mView.findViewById(R.id.demo_imageView_ble).setVisibility(View.VISIBLE);
        }else{
            mView.findViewById(R.id.demo_imageView_ble).setVisibility(View.GONE);
        }
        //Receiver をintentFilterに登録
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(
                mMessageReceiver, new IntentFilter("BLE_MIDI"));
        //グローバル変数の取り込み
        globals = ((Globals)getActivity().getApplication());
        // Ten slots, one per demo bank 0..9. The Next and Back wrap-around limits depend on this
        // size.
        mTextView = new TextView[10];
        //テキストのタッチ動作をセット
        mTextView[0] = mView.findViewById(R.id.demo_textView1);
        // Tapping a row selects that bank. The timer is cancelled first so a poll tick cannot
        // repaint rows in the middle of this change. The old row goes grey, the new row goes
        // white, and the bank changes; the timer then restarts.
        mTextView[0].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tapping the row that is already selected does nothing except consume the
                        // event.
                        if(globals.demoBank !=0 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[0].setTextColor(Color.WHITE);
                            // This reads globals.demoBank before it is overwritten, so it greys
                            // out the previously selected row.
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 0;
                            // The new bank is sent to the board only while a demo is playing. When
                            // stopped, the selection stays local until Play sends it.
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            // The first tick comes after 1000 ms here. The other rows wait 500 ms.
                            // Both then repeat every 500 ms.
                            mTimer.schedule(new boxPolling(), 1000, 500);
                        }
                        // Returning true consumes the press so that the UP for this gesture also
                        // reaches this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                // Other actions, such as MOVE or CANCEL, are not consumed.
                return false;
            }
        });
        // Rows 1 through 9 repeat the row 0 logic with their own index, restarting the timer with
        // a 500 ms first delay.
        mTextView[1] = mView.findViewById(R.id.demo_textView2);
        mTextView[1].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=1 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[1].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 1;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[2] = mView.findViewById(R.id.demo_textView3);
        mTextView[2].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=2 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[2].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 2;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[3] = mView.findViewById(R.id.demo_textView4);
        mTextView[3].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=3 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[3].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 3;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[4] = mView.findViewById(R.id.demo_textView5);
        mTextView[4].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=4 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[4].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 4;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[5] = mView.findViewById(R.id.demo_textView6);
        mTextView[5].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=5 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[5].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 5;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[6] = mView.findViewById(R.id.demo_textView7);
        mTextView[6].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=6 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[6].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 6;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[7] = mView.findViewById(R.id.demo_textView8);
        mTextView[7].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=7 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[7].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 7;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[8] = mView.findViewById(R.id.demo_textView9);
        mTextView[8].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=8 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[8].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 8;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        mTextView[9] = mView.findViewById(R.id.demo_textView10);
        mTextView[9].setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(globals.demoBank !=9 ) {
                            //タイマーをストップ
                            mTimer.cancel();
                            mTextView[9].setTextColor(Color.WHITE);
                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                            globals.demoBank = 9;
                            if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                                new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                            }
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(), 500, 500);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
        //globals.demoBankに対応したテキストをハイライトに設定
        mTextView[globals.demoBank].setTextColor(Color.WHITE);
        //再生ボタンのタッチ動作をセット
        mImageButtonPlay = mView.findViewById(R.id.demo_imageButton_play);
        // Toggles playback based on globals.demoStatus. When starting, it first refuses if the
        // board reports an active recording, and it stops any running continuous playback.
        mImageButtonPlay.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN のみ処理
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //bleが接続されているか
                        if ( mBleMidi.status() == null ){
                            // With no connection the press is consumed and nothing changes. The
                            // timer is not touched, so polling keeps running.
                            return true;
                        }
                        // From here on, every path that returns true restarts the timer itself.
                        mTimer.cancel();
                        MidiCommand command = new MidiCommand();
                        // Starting is allowed only from the stopped state; otherwise the else
                        // branch stops the demo.
                        if(globals.demoStatus == 0){
                            //録音を実行中か調べる
                            MidiCommand.RecData RecState = command.recGet(mBleMidi);
                            // If recGet gets no acknowledgement, the recording and playback checks
                            // are skipped and the demo is started anyway.
                            if(RecState.ack){
                                //録音を実行していた場合
                                if(RecState.status == 1){
                                    // A recording status of 1 shows a dialog and aborts the start.
                                    warningMessage(R.string.During_recording);
                                    //タイマーをリスタート
                                    mTimer = new Timer();
                                    mTimer.schedule(new boxPolling(),500,500);
                                    return true;
                                }else if(RecState.status != 0){
                                    // Any other non-zero recording status also aborts, but with no
                                    // message.
                                    //タイマーをリスタート
                                    mTimer = new Timer();
                                    mTimer.schedule(new boxPolling(),500,500);
                                    return true;
                                }else{
                                    //連続再生を実行中か調べる
                                    MidiCommand.PlayData PlayState = command.playGet(mBleMidi);
                                    //答えが帰ってきた場合のみ
                                    if ( PlayState.ack ){
                                        // If continuous playback is running (status 1), it is
                                        // stopped with playSet(0) on globals.playBank so it does
                                        // not clash with the demo.
                                        if ( PlayState.status == 1 ){
                                            //Midi command を実行し、連続再生を停止する
                                            command.playSet(mBleMidi,(byte)0,globals.playBank);
                                        }
                                    }
                                }
                            }
                            //音量のセット
                            command.demoVolSet(mBleMidi,globals.demoVol);
                            //Midi command を実行し、デモを再生する
                            command.demoSet(mBleMidi,(byte)1,globals.demoBank);
                            // The local state is marked playing right away. The next odd poll tick
                            // then starts the green/white blinking and adopts any different bank
                            // the board reports.
                            globals.demoStatus = 1;
                            //ボタン表示を再生から停止に切り替える
                            mImageButtonPlay.setImageResource(R.drawable.stop_white);
                            //タイマーをリスタート
                            mTimer = new Timer();
                            // The first tick after starting comes in 500 ms with mPollingCycle
                            // still counting from its earlier value. Whether that tick queries the
                            // board depends on its parity.
                            mTimer.schedule(new boxPolling(),500,500);
                        }else {
                            //Midi command を実行し、再生を停止する
                            command.demoSet(mBleMidi,(byte)0,globals.demoBank);
                            // Stopping sends demoSet with 0 for the current bank and leaves the
                            // selection unchanged. The row is forced back to white in case the
                            // blink left it green.
                            globals.demoStatus = 0;
                            //該当NOを白表示に切り替え
                            mTextView[globals.demoBank].setTextColor(Color.WHITE);
                            //ボタン表示を停止から再生に切り替える
                            mImageButtonPlay.setImageResource(R.drawable.play_green);
                            //タイマーをリスタート
                            mTimer = new Timer();
                            mTimer.schedule(new boxPolling(),500,500);
                        }
                        return true;
                }
                // Events other than DOWN, including UP, are not consumed here.
                return false;
            }
        });
        //ＮＥＸＴボタンのタッチ動作をセット
        mImageButtonNext = mView.findViewById(R.id.demo_imageButton_next);
        // Moves the selection forward one bank with wrap-around, and tints the button grey while
        // it is held.
        mImageButtonNext.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The timer is stopped during the update so a poll tick does not repaint
                        // rows halfway through it.
                        mTimer.cancel();
                        // A semi-transparent grey tint shows the pressed state; ACTION_UP clears
                        // it.
                        mImageButtonNext.setColorFilter(0xaa808080);
                        //現在のglobals.demoBankの表示をオフ
                        mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                        // The value is cast to byte after adding one. For example, 9 becomes 10
                        // and is then wrapped to 0 below.
                        globals.demoBank = (byte)(globals.demoBank + 1);
                        if ( globals.demoBank >= 10 ) {
                            // Wrap-around keeps demoBank a valid index into the ten-element
                            // mTextView.
                            globals.demoBank = 0;
                        }
                        //globals.demoBankに対応したテキストをハイライトに設定
                        mTextView[globals.demoBank].setTextColor(Color.WHITE);
                        //到達したデモをBLE-MIDI ボードにセット
                        if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                            // While playing, the board switches to the newly selected bank
                            // immediately.
                            new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                        }
                        //タイマーをリスタート
                        mTimer = new Timer();
                        mTimer.schedule(new boxPolling(),500,500);
                        // Returning false lets the ImageButton's own touch handling also process
                        // the press.
                        return false;
                    case MotionEvent.ACTION_UP:
                        // The tint is removed on release. Unlike DOWN, this event is consumed.
                        mImageButtonNext.setColorFilter(Color.TRANSPARENT);
                        return true;
                }
                return false;
            }
        });
        //ＢＡＣＫボタンのタッチ動作をセット
        mImageButtonBack = mView.findViewById(R.id.demo_imageButton_back);
        // Mirror of Next: moves back one bank with wrap-around and uses the same pressed tint.
        mImageButtonBack.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //ACTION_DOWN or ACTION_UP
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTimer.cancel();
                        mImageButtonBack.setColorFilter(0xaa808080);
                        //現在のglobals.demoBankの表示をオフ
                        mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                        // Decrementing from 0 gives -1, which the check below wraps to 9.
                        globals.demoBank--;
                        if ( globals.demoBank < 0 ) {
                            globals.demoBank = 9;
                        }
                        //globals.demoBankに対応したテキストをハイライトに設定
                        mTextView[globals.demoBank].setTextColor(Color.WHITE);
                        //到達したデモをBLE-MIDI ボードにセット
                        if ( (mBleMidi.status() != null) && (globals.demoStatus == 1) ){
                            new MidiCommand().demoSet(mBleMidi,(byte)1,globals.demoBank);
                        }
                        //タイマーをリスタート
                        mTimer = new Timer();
                        mTimer.schedule(new boxPolling(),500,500);
                        // As with Next, false leaves the press to the button's default handling.
                        return false;
                    case MotionEvent.ACTION_UP:
                        // Removes the pressed tint set on DOWN.
                        mImageButtonBack.setColorFilter(Color.TRANSPARENT);
                        return true;
                }
                return false;
            }
        });

        //演奏音量スライダーの接続
        SeekBar seekBar =
                mView.findViewById(R.id.demo_seekBar);
        // SeekBar の最大値
        seekBar.setMax(11);
        //グローバル変数から値を当て込む
        seekBar.setProgress(globals.demoVol);
        // SeekBar のリスナー
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // つまみがドラッグされると呼ばれる
            @Override
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser) {
                //グローバル変数に音量を保存
                globals.demoVol = (byte)progress;
            }
            // つまみがタッチされた時に呼ばれる
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // つまみがリリースされた時に呼ばれる
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //デモ再生中の場合、音量確定値を演奏ボードへセットする
                if ((globals.demoStatus == 1) && (mBleMidi.status() != null)) {
                    // The volume reaches the board only on release while playing, which avoids
                    // sending a command for every drag step. When stopped, the stored value is
                    // sent by the Play handler through demoVolSet before the demo starts.
                    new MidiCommand().demoVolSet(mBleMidi,globals.demoVol);
                }

            }
        });

        // Listeners hold references to mTextView, globals and the buttons, so all of them must be
        // assigned before this return.
        return mView;
    }
    /**
     * Polling restarts each time the fragment becomes visible. Resetting mPollingCycle to 0 makes
     * the first tick, cycle 1, query the board.
     */
    @Override
    public void onResume() {
        // mTimer and mHandler are first created here. Touch handlers call mTimer.cancel(), so they
        // rely on onResume having run first.
        super.onResume();
        mPollingCycle = 0;
        // A Handler created without arguments binds to the current thread's Looper. onResume runs
        // on the main thread, so that is the main Looper.
        mHandler = new Handler();
        mTimer = new Timer();
        // First tick after 500 ms, then every 500 ms.
        mTimer.schedule(new boxPolling(),500,500);
    }
    /**
     * Polling stops while the fragment is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        mTimer.cancel();
        // Only the local flag is cleared; no stop command is sent. If the board is still playing
        // on the next resume, the first poll sees board status 1 with a local 0 and switches back
        // to the playing state.
        globals.demoStatus = 0;
    }
    //警告文を出す
    void warningMessage(int message){
        // Uses a single OK button with a null listener, so the dialog simply closes when tapped.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Warning)
                .setMessage( message )
                .setPositiveButton(R.string.OK,null)
                .show();
    }
    /**
     * Paired with the registration in onCreateView. Each new view registers again, so each one
     * must be unregistered here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister since the fragment is about to be closed.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Timer task fired every 500 ms on the Timer's background thread. It only forwards work to
     * mHandler, so all view and Globals updates happen on the main thread.
     */
    private class boxPolling extends TimerTask {
        @Override
        public void run() {
            // handlerを使って処理をキューイングする
            mHandler.post(new Runnable() {
                public void run() {
                    // Counts ticks. Odd counts query the board and also show the green blink
                    // phase; even counts show the white phase.
                    mPollingCycle++;
                    // The board is queried on odd cycles only, once per second. onResume resets
                    // mPollingCycle to 0, so the first tick (cycle 1) queries at once.
                    if (( mPollingCycle & 0x01) == 0x01) {
                        //bleが切れていないか
                        if ( mBleMidi.status() != null ){
                            // This poll compares the board's reported demo state with globals and
                            // adopts the board's state. If there is no acknowledgement, nothing
                            // changes.
                            MidiCommand command = new MidiCommand();
                            //デモ状態　と ボードから読み取った状態　をチェック
                            MidiCommand.DemoData data = command.demoGet(mBleMidi);
                            //ステータス取得成功
                            if ( data.ack ) {
                                //１　＝　再生中
                                if ( data.status == 1 ){
                                    //グローバル変数でも再生中になっている
                                    if (globals.demoStatus == 1 ){
                                        //到達した演奏とグローバル変数が同じか
                                        if ( globals.demoBank != data.bank ) {
                                            // The board has moved on to another bank during
                                            // playback, for example by advancing on its own. The
                                            // highlight follows the board.
                                            mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                                            globals.demoBank = data.bank;
                                            mTextView[globals.demoBank].setTextColor(Color.WHITE);
                                        }
                                    }else{
                                        //グローバル変数を更新　　停止ー＞再生
                                        mTextView[globals.demoBank].setTextColor(Color.parseColor("#A5A5A5"));
                                        // The board is playing while the local state says stopped,
                                        // for example after onPause cleared the flag. The app
                                        // adopts the board's state and bank, and the play button
                                        // shows stop.
                                        globals.demoStatus = 1;
                                        globals.demoBank = data.bank;
                                        mTextView[globals.demoBank].setTextColor(Color.WHITE);
                                        //ボタン表示を再生から停止に切り替える
                                        mImageButtonPlay.setImageResource(R.drawable.stop_white);
                                    }
                                }else{
                                    //グローバル変数では再生中になっている
                                    if (globals.demoStatus == 1 ){
                                        //グローバル変数を更新　　再生ー＞停止
                                        globals.demoStatus = 0;
                                        //該当NOを白表示に切り替え
                                        mTextView[globals.demoBank].setTextColor(Color.WHITE);
                                        //ボタン表示を停止から再生に切り替える
                                        mImageButtonPlay.setImageResource(R.drawable.play_green);
                                    }
                                    // Runs on every branch where the board is not playing, so any
                                    // local value other than 1 is also reset to 0.
                                    globals.demoStatus = 0;
                                }
                            }
                        }else{
                            //デモ停止フラグ
                            if (globals.demoStatus == 1 ){
                                // Losing the connection during playback resets the local state to
                                // stopped and restores the play icon.
                                globals.demoStatus = 0;
                                //該当演奏を白表示に切り替え
                                mTextView[globals.demoBank].setTextColor(Color.WHITE);
                                mImageButtonPlay.setImageResource(R.drawable.play_green);
                            }
                        }
                    }
                    //デモ表示点滅処理
                    if ( globals.demoStatus == 1 ) {
                        // This runs after any update above on the same tick, so a newly adopted
                        // bank turns green right away. The color alternates each 500 ms tick,
                        // giving a one-second blink cycle.
                        if ((mPollingCycle & 0x01) == 0x01) {
                            mTextView[globals.demoBank].setTextColor(Color.GREEN);
                        } else {
                            mTextView[globals.demoBank].setTextColor(Color.WHITE);
                        }
                    }
                }
            });
        }
    }
}
