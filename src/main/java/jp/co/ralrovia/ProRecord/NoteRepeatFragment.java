/*
 * Shows and edits the note repeat level stored in the Globals application object. Plus and minus
 * buttons step a working copy between 5 and 19. Each step is sent to a connected device at once
 * through MidiCommand.noteRepeatSet as the level minus 5, so the change can be heard before it is
 * kept. Pressing Done copies the working value into Globals and asks the device to save everything
 * with allSave. Leaving the screen any other way makes onDestroyView send the stored Globals value
 * back, undoing the trial value on the device, while a local broadcast receiver keeps the BLE icon
 * in step with the connection.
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
 * Use the {@link NoteRepeatFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NoteRepeatFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private BleMidi mBleMidi;
    private View mView;
    private TextView mTextViewLevel;
    /**
     * Working copy of the level being edited. It starts from globals.noteRepeat and reaches
     * Globals only when Done is pressed, so comparing the two shows whether there is an
     * uncommitted change.
     */
    private byte mTempNoteRepeat;
    /**
     * Assigned from the activity's application in onCreateView and null before that;
     * setNoteRepeatLevelText reads pianoType from it.
     */
    Globals globals;
    private Button mButtonPlus;
    private Button mButtonMinus;
    /**
     * While the view exists, listens for the "BLE_MIDI" local broadcast and shows the BLE icon
     * when the "Connect" extra is true; a missing extra counts as false and hides it. It is
     * registered in onCreateView and unregistered in onDestroyView through the same
     * Globals.getContext() manager.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.note_repeat_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.note_repeat_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    public NoteRepeatFragment() {
        // Required empty public constructor
    }
    /**
     * Packs the two strings into the fragment's argument bundle under ARG_PARAM1 and ARG_PARAM2
     * before returning the new instance.
     */
    public static NoteRepeatFragment newInstance(String param1, String param2) {
        NoteRepeatFragment fragment = new NoteRepeatFragment();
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
        // Hides the activity's bottom navigation while this screen is shown; nothing in this class
        // makes it visible again.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.GONE);
        // ツールバーの戻るボタンを有効にする
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_note_repeat, container, false);
        mBleMidi = BleMidi.getInstance();
        // Sets the icon from the current connection, because the receiver only reacts to
        // broadcasts sent after it is registered.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.note_repeat_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.note_repeat_imageView_ble).setVisibility(View.GONE);
        }
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver,new IntentFilter("BLE_MIDI"));
        // Must be assigned before setNoteRepeatLevelText below, which reads globals.pianoType.
        globals = ( Globals ) getActivity().getApplication();
        //オプションメニュー
        setHasOptionsMenu(true);

        mTextViewLevel = mView.findViewById(R.id.note_repeat_textView_level);
        setNoteRepeatLevelText(globals.noteRepeat);
        mTempNoteRepeat = globals.noteRepeat;
        //+ボタン
        mButtonPlus = mView.findViewById(R.id.note_repeat_button_plus);
        // Plus starts disabled when the stored level is already at the top of the 5 to 19 range.
        if (mTempNoteRepeat == 19){
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus is disabled on reaching 19. Reaching 6 means the level has just left 5, so
                // minus is enabled again. mButtonMinus is assigned further down, but that happens
                // before any click can run.
                mTempNoteRepeat++;
                if (mTempNoteRepeat == 19){
                    mButtonPlus.setEnabled(false);
                }else if (mTempNoteRepeat == 6){
                    mButtonMinus.setEnabled(true);
                }
                //ノートリピート設定
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    // The device receives the level minus 5: 5 sends 0, 10 sends 5, and 19 sends
                    // 14. Without a connection nothing is sent, but the label still changes.
                    mMidiCommand.noteRepeatSet(mBleMidi, (byte) (mTempNoteRepeat - 5));
                }
                //表示
                setNoteRepeatLevelText(mTempNoteRepeat);
            }
        });
        //-ボタン
        mButtonMinus = mView.findViewById(R.id.note_repeat_button_minus);
        if (mTempNoteRepeat == 5){
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors plus. Minus is disabled on reaching 5, and reaching 18 means the level
                // has just left 19, so plus is enabled again.
                mTempNoteRepeat--;
                if (mTempNoteRepeat == 5){
                    mButtonMinus.setEnabled(false);
                }else if (mTempNoteRepeat == 18){
                    mButtonPlus.setEnabled(true);
                }
                //ノートリピート設定
                if(mBleMidi.status()!=null) {
                    MidiCommand mMidiCommand = new MidiCommand();
                    mMidiCommand.noteRepeatSet(mBleMidi, (byte) (mTempNoteRepeat - 5));
                }
                //表示
                setNoteRepeatLevelText(mTempNoteRepeat);
            }
        });
        return mView;
    }
    /**
     * 10 is marked as the default when pianoType is 1, and 14 when pianoType is 0. 19 shows the
     * No_limit text instead of a number, and any other level is shown as it is.
     */
    private void setNoteRepeatLevelText(byte num){
        if ((num == 10)&&(globals.pianoType ==1)){
            mTextViewLevel.setText(String.valueOf(num) + " (" + getString(R.string.Default) + ")");
        }else if((num == 14)&&(globals.pianoType ==0)) {
            mTextViewLevel.setText(String.valueOf(num) + " (" + getString(R.string.Default) + ")");
        }else if(num == 19 ){
            mTextViewLevel.setText(getString(R.string.No_limit));
        }else{
            mTextViewLevel.setText(String.valueOf(num));
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters through the same manager used in onCreateView, so later broadcasts no longer
        // reach this fragment's view.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        //ノートリピートの設定が変更されていれば、変更を送信
        if (globals.noteRepeat != mTempNoteRepeat){
            if(mBleMidi.status()!=null) {
                MidiCommand mMidiCommand = new MidiCommand();
                mMidiCommand.noteRepeatSet(mBleMidi,(byte)(globals.noteRepeat-5));
            }
        }

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added by the activity or other fragments, then adds one always-visible
        // Done item whose id is Menu.NONE.
        menu.clear();
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is recognised by its Menu.NONE id. Globals is updated even without a connection,
        // but allSave is sent only when connected. The method returns true for every item.
        if (item.getItemId() == Menu.NONE){
            //変更されていれば、プリセットデータに上書き
            if (globals.noteRepeat != mTempNoteRepeat){
                globals.noteRepeat = mTempNoteRepeat;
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
