/*
 * Edits a table of 88 signed per-key offsets held in globals.tuningCurve, one entry per position
 * of the key seek bar. globals.keyPosi selects the entry that the key seek bar, the value seek
 * bar, the plus and minus buttons and the value text all act on, and the graph view is invalidated
 * after each change. When mBleMidi.status() is non-null, edits are sent through MidiCommand.
 * Reading the table from the device, saving it there and switching the mode on run on worker
 * threads behind a spinner and post UI work back through a Handler. The table can also be loaded
 * from and saved to 88-byte .crv files.
 */
package jp.co.ralrovia.ProRecord;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TuningCurveFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Application object that holds tuningCurve, keyPosi and tuningCurveMode. It is assigned in
     * onCreateView before any listener that reads it is attached.
     */
    Globals globals;
    /**
     * Shared BLE MIDI singleton. A non-null status() is treated as a live connection: it shows the
     * BLE icon and gates every send and every device load or save in this fragment.
     */
    private BleMidi mBleMidi;

    private SeekBar  mSeekBarKey;
    private SeekBar  mSeekBarCent;
    /**
     * Set only by a user drag of the value seek bar and cleared when the drag ends, so each drag
     * gesture produces a single send instead of one per progress step.
     */
    private boolean mSeekBarCentChange;
    private TextView mTextViewKeyNumber;
    private TextView mTextViewLevel;
    private Button mButtonPlus;
    private Button mButtonMinus;
    /**
     * Root of the inflated layout. The connection receiver and the switch listener look up views
     * through it after onCreateView has returned.
     */
    private View mView;
    private View mViewGraph;

    /**
     * Index of the file picked in the load dialog, or -1 while no item has been tapped.
     */
    private int mFileNumber;

    public TuningCurveFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2 before
     * returning the new fragment.
     */
    public static TuningCurveFragment newInstance(String param1, String param2) {
        TuningCurveFragment fragment = new TuningCurveFragment();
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

        // Hides the activity's bottom navigation and turns on the action bar's Up arrow while this
        // screen is shown.
        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.navigation);
        bottomNavigationView.setVisibility(View.GONE);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mView = inflater.inflate(R.layout.fragment_tuning_curve, container, false);
        mBleMidi = BleMidi.getInstance();
        // Sets the icon from the connection state at creation time. mMessageReceiver keeps it
        // current afterwards.
        if(mBleMidi.status() != null) {
            mView.findViewById(R.id.tuning_curve_imageView_ble).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.tuning_curve_imageView_ble).setVisibility(View.GONE);
        }

        // Registered on every view creation and unregistered in onDestroyView, so each view has
        // exactly one live registration.
        LocalBroadcastManager
                .getInstance(Globals.getContext())
                .registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        globals = (Globals) getActivity().getApplication();
        setHasOptionsMenu(true);

        // Resets the selected key to 0 to match the key seek bar, which is also set to progress 0
        // below.
        globals.keyPosi = 0;

        // Tuning curve on/off switch
        CompoundButton s = mView.findViewById(R.id.tuning_curve_switch);
        // The initial checked state is applied before the change listener is attached, so
        // restoring the switch does not resend the mode to the device.
        if(globals.tuningCurveMode == 1) {
            s.setChecked(true);
            mView.findViewById(R.id.tuning_curve_body).setVisibility(View.VISIBLE);
        } else {
            s.setChecked(false);
            mView.findViewById(R.id.tuning_curve_body).setVisibility(View.GONE);
        }

        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    mView.findViewById(R.id.tuning_curve_body).setVisibility(View.VISIBLE);
                    globals.tuningCurveMode = 1;
                    // Turning the mode on sends the new mode, then reads the whole table back from
                    // the device so the screen shows the device's current values.
                    if(mBleMidi.status() != null) {
                        // 送信
                        MidiCommand midiCommand = new MidiCommand();
                        midiCommand.tuningCurveModeSet(mBleMidi, globals.tuningCurveMode);
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.Please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // Created inside the UI callback, so it is bound to the main thread's
                        // looper. The worker thread posts every widget update through it.
                        final Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                boolean res = false;
                                MidiCommand midiCommand = new MidiCommand();
                                // Runs the device read on the worker thread so the UI thread is
                                // not blocked while waiting for the reply. On success the UI is
                                // refreshed from globals.tuningCurve.
                                res = midiCommand.tuningCurveGet(mBleMidi);
                                progressDialog.dismiss();
                                if(res) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mViewGraph.invalidate();
                                            // Value seek bar progress is the entry plus 102. For
                                            // example, an entry of -30 gives progress 72.
                                            mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);
                                            // At a bound, only the button that would push the
                                            // entry past it is disabled.
                                            if(globals.tuningCurve[globals.keyPosi] == 102) {
                                                mButtonPlus.setEnabled(false);
                                            } else if(globals.tuningCurve[globals.keyPosi] == -102) {
                                                mButtonMinus.setEnabled(false);
                                            }
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // No message once the screen has gone (rotated or left).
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
                        };
                        // The spinner is non-cancelable and stays up until the worker thread has
                        // finished the read.
                        Thread t = new Thread(r);
                        t.start();
                    }
                } else {
                    // Turning the mode off hides the editor and sends mode 0. No table read
                    // follows.
                    mView.findViewById(R.id.tuning_curve_body).setVisibility(View.GONE);
                    globals.tuningCurveMode = 0;
                    if(mBleMidi.status() != null) {
                        // 送信
                        MidiCommand midiCommand = new MidiCommand();
                        midiCommand.tuningCurveModeSet(mBleMidi, globals.tuningCurveMode);
                    }
                }
            }
        });

        // Graph
        mViewGraph = mView.findViewById(R.id.tuning_curve_graph);

        // SeekBar
        mSeekBarKey = mView.findViewById(R.id.tuning_curve_seekBar_key);
        // A max of 87 gives positions 0 to 87, one for each of the 88 table entries.
        mSeekBarKey.setMax(87);
        // Set before the listener is attached, because the listener would dereference mSeekBarCent
        // and the text view, which are still null at this point.
        mSeekBarKey.setProgress(0);

        mSeekBarKey.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every key change, whether from a drag, from KEY_SELECT or from code, updates
                // keyPosi and moves the value bar to that key's entry. The buttons are then
                // re-evaluated and the graph is redrawn.
                globals.keyPosi = progress;
                setKeyNumberText(globals.keyPosi);
                // Moving the value bar fires its own listener, which writes the same entry value
                // back and updates the value text. fromUser is false there, so nothing is sent.
                mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);
                if(globals.tuningCurve[globals.keyPosi] == 102) {
                    mButtonPlus.setEnabled(false);
                } else {
                    mButtonPlus.setEnabled(true);
                }
                if(globals.tuningCurve[globals.keyPosi] == -102) {
                    mButtonMinus.setEnabled(false);
                } else {
                    mButtonMinus.setEnabled(true);
                }
                mViewGraph.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSeekBarCent = mView.findViewById(R.id.tuning_curve_seekBar_cent);
        // Progress 0 to 204 maps to entries -102 to 102, so progress 102 means an entry of 0.
        mSeekBarCent.setMax(204);
        // Set before the listener is attached, so this initial position does not overwrite the
        // stored entry of the selected key.
        mSeekBarCent.setProgress(102);

        mSeekBarCent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts progress back to the entry value. For example, progress 150 gives 48.
                // The -102 to 102 range always fits in a byte.
                globals.tuningCurve[globals.keyPosi] = (byte) (progress - 102);
                setCentText(globals.tuningCurve[globals.keyPosi]);
                if(globals.tuningCurve[globals.keyPosi] == 102) {
                    mButtonPlus.setEnabled(false);
                } else {
                    mButtonPlus.setEnabled(true);
                }
                if(globals.tuningCurve[globals.keyPosi] == -102) {
                    mButtonMinus.setEnabled(false);
                } else {
                    mButtonMinus.setEnabled(true);
                }
                mViewGraph.invalidate();
                // Programmatic moves made by the key bar, the buttons and the loads leave the flag
                // clear. Those callers either send on their own or do not send at all.
                if(fromUser) {
                    mSeekBarCentChange = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the selected key's final value once, on release, and only when the user
                // actually dragged the bar.
                if(mSeekBarCentChange) {
                    mSeekBarCentChange = false;
                    if(mBleMidi.status() != null) {
                        // 送信
                        MidiCommand midiCommand = new MidiCommand();
                        // The last argument is 0, as in every single-key send in this fragment.
                        midiCommand.tuningCurveSet(mBleMidi,
                                (byte)globals.keyPosi,
                                globals.tuningCurve[globals.keyPosi],
                                (byte)0);
                    }
                }
            }
        });

        mTextViewKeyNumber = mView.findViewById(R.id.tuning_curve_textView_key);
        setKeyNumberText(globals.keyPosi);

        mTextViewLevel = mView.findViewById(R.id.tuning_curve_textView_cent);
        // Shows the stored value of the selected key, which is key 0 after the reset above.
        setCentText(globals.tuningCurve[globals.keyPosi]);

        mButtonPlus = mView.findViewById(R.id.tuning_curve_button_plus);
        // Disables the plus button up front if the selected entry already sits at the upper bound.
        if(globals.tuningCurve[globals.keyPosi] == 102) {
            mButtonPlus.setEnabled(false);
        }
        mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The plus button is disabled at 102, so the entry cannot step past the top.
                // Reaching -101 means the entry has just left the lower bound, so the minus button
                // is re-enabled. For example, -102 becomes -101.
                globals.tuningCurve[globals.keyPosi]++;
                if(globals.tuningCurve[globals.keyPosi] == 102) {
                    mButtonPlus.setEnabled(false);
                } else if(globals.tuningCurve[globals.keyPosi] == -101) {
                    mButtonMinus.setEnabled(true);
                }
                // Syncing the bar runs the value bar's listener, which also redraws the graph and
                // re-evaluates both buttons.
                mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);

                // Each click sends its new value at once instead of waiting like a drag does.
                if(mBleMidi.status() != null) {
                    // 送信
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.tuningCurveSet(mBleMidi,
                            (byte)globals.keyPosi,
                            globals.tuningCurve[globals.keyPosi],
                            (byte)0);
                }

                setCentText(globals.tuningCurve[globals.keyPosi]);
            }
        });

        mButtonMinus = mView.findViewById(R.id.tuning_curve_button_minus);
        if(globals.tuningCurve[globals.keyPosi] == -102) {
            mButtonMinus.setEnabled(false);
        }
        mButtonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirror of the plus button. The minus button is disabled at -102, and reaching
                // 101 re-enables plus. For example, 102 becomes 101.
                globals.tuningCurve[globals.keyPosi]--;
                if(globals.tuningCurve[globals.keyPosi] == -102) {
                    mButtonMinus.setEnabled(false);
                } else if(globals.tuningCurve[globals.keyPosi] == 101) {
                    mButtonPlus.setEnabled(true);
                }
                mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);

                if(mBleMidi.status() != null) {
                    // 送信
                    MidiCommand midiCommand = new MidiCommand();
                    midiCommand.tuningCurveSet(mBleMidi,
                            (byte)globals.keyPosi,
                            globals.tuningCurve[globals.keyPosi],
                            (byte)0);
                }
                setCentText(globals.tuningCurve[globals.keyPosi]);
            }
        });

        // KEY_SELECT broadcasts move the key seek bar. keyDetect(true) here pairs with
        // keyDetect(false) in onDestroyView.
        LocalBroadcastManager
                .getInstance(Globals.getContext())
                .registerReceiver(mMessageReceiverKey, new IntentFilter("KEY_SELECT"));
        mBleMidi.keyDetect(true);

        final TextView boxLoadButton = mView.findViewById(R.id.tuning_curve_box_load);
        boxLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading from the device needs a connection. Without one, the tap does nothing
                // and the label is not dimmed.
                if(mBleMidi.status() == null) {
                    return;
                }
                // Dims the label while the dialogs are open. The Yes, No and cancel paths each
                // restore 0xFF007AFF.
                boxLoadButton.setTextColor(0x60007AFF);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Confirm)
                        .setMessage(R.string.Discard_msg)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checks the connection again because it may have dropped while
                                // the confirmation was open.
                                if(mBleMidi.status() != null) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(getString(R.string.Please_wait));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    final Handler handler = new Handler();
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean res = false;
                                            MidiCommand midiCommand = new MidiCommand();
                                            // Same blocking device read as the one used when the
                                            // switch is turned on, and the result is handled the
                                            // same way.
                                            res = midiCommand.tuningCurveGet(mBleMidi);
                                            progressDialog.dismiss();
                                            if(res) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The label is restored on both the success and the
                                                        // failure branch.
                                                        boxLoadButton.setTextColor(0xFF007AFF);
                                                        mViewGraph.invalidate();
                                                        mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);
                                                        if(globals.tuningCurve[globals.keyPosi] == 102) {
                                                            mButtonPlus.setEnabled(false);
                                                        } else if(globals.tuningCurve[globals.keyPosi] == -102) {
                                                            mButtonMinus.setEnabled(false);
                                                        }
                                                    }
                                                });
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        boxLoadButton.setTextColor(0xFF007AFF);
                                                        // The label is restored before the activity check,
                                                        // so it is reset even when no error dialog can be
                                                        // shown.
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
                                    };
                                    Thread t = new Thread(r);
                                    t.start();
                                }
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boxLoadButton.setTextColor(0xFF007AFF);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                boxLoadButton.setTextColor(0xFF007AFF);
                            }
                        })
                        .show();
            }
        });

        final TextView boxSaveButton = mView.findViewById(R.id.tuning_curve_box_save);
        boxSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBleMidi.status() == null) {
                    return;
                }
                boxSaveButton.setTextColor(0x60007AFF);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Confirm)
                        .setMessage(R.string.Save_box_msg)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mBleMidi.status() != null) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(getString(R.string.Please_wait));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    final Handler handler = new Handler();
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean res = false;
                                            MidiCommand midiCommand = new MidiCommand();
                                            // Asks the device to store the table. Only the success
                                            // or failure result is used here.
                                            res = midiCommand.tuningCurveSave(mBleMidi);
                                            progressDialog.dismiss();
                                            if(res) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        boxSaveButton.setTextColor(0xFF007AFF);
                                                        mViewGraph.invalidate();
                                                    }
                                                });
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        boxSaveButton.setTextColor(0xFF007AFF);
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
                                    };
                                    Thread t = new Thread(r);
                                    t.start();
                                }
                            }
                        })
                        .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boxSaveButton.setTextColor(0xFF007AFF);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                boxSaveButton.setTextColor(0xFF007AFF);
                            }
                        })
                        .show();
            }
        });

        final TextView fileLoadButton = mView.findViewById(R.id.tuning_curve_file_load);
        fileLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading from a file needs no connection. The table is changed locally first and
                // is sent only if a connection exists at the end.
                fileLoadButton.setTextColor(0x60007AFF);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.Confirm);
                alertDialogBuilder.setMessage(R.string.Discard_msg);
                alertDialogBuilder.setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops before the directory is touched if external storage is not
                                // mounted.
                                if (Environment.MEDIA_MOUNTED.equals(
                                        Environment.getExternalStorageState()) == false) {
                                    warningMessage(R.string.File_access_error);
                                    fileLoadButton.setTextColor(0xFF007AFF);
                                    return;
                                }
                                // ファイル取得
                                File rootDir = Globals.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                final File dir = new File(rootDir.getPath());
                                // Lists the app's external Downloads directory, which is the same
                                // directory fileSave writes into.
                                File[] files = dir.listFiles();
                                // The first pass counts the .crv files to size the array. The
                                // second pass fills it in listing order, so picker index i maps
                                // straight to str_items[i].
                                int count = 0;
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].isFile() && files[i].getName().endsWith(".crv")) {
                                        count++;
                                    }
                                }
                                // With no .crv files, a warning is shown and no picker is opened.
                                if (count == 0) {
                                    warningMessage(R.string.No_data);
                                    fileLoadButton.setTextColor(0xFF007AFF);
                                    return;
                                }
                                final String[] str_items = new String[count];
                                count = 0;
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].isFile() && files[i].getName().endsWith(".crv")) {
                                        str_items[count++] = files[i].getName();
                                    }
                                }
                                // Reset before each picker opens, so pressing OK without tapping
                                // an item just closes the picker.
                                mFileNumber = -1;
                                AlertDialog.Builder dlg;
                                dlg = new AlertDialog.Builder(getActivity());
                                dlg.setTitle(R.string.Select);
                                dlg.setSingleChoiceItems(str_items, -1, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mFileNumber = i;
                                    }
                                });
                                dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Restored first so the label is reset on every exit
                                        // below, including the early returns.
                                        fileLoadButton.setTextColor(0xFF007AFF);
                                        if (mFileNumber == -1) {
                                            return;
                                        }
                                        int size;
                                        // The stream is closed on every path, an I/O error included.
                                        try (FileInputStream reader = new FileInputStream(dir + "/" + str_items[mFileNumber])) {
                                            // Uses the available byte count as the file size. Only
                                            // exactly 88 bytes, one per key, is accepted, which is
                                            // the length fileSave writes.
                                            size = reader.available();
                                            if (size != 88) {
                                                reader.close();
                                                warningMessage(R.string.File_size_error);
                                                return;
                                            }
                                            BufferedInputStream bufferedReader = new BufferedInputStream(reader);
                                            byte[] data = new byte[size];
                                            // Reads the 88 bytes into a scratch array, so
                                            // globals.tuningCurve is only touched after the read
                                            // has succeeded.
                                            bufferedReader.read(data, 0, size);
                                            reader.close();

                                            // Copies the file bytes straight into the shared table
                                            // as signed entries.
                                            for (int i = 0; i < 88; i++) {
                                                globals.tuningCurve[i] = data[i];
                                            }
                                        } catch (IOException e) {
                                            warningMessage(R.string.Failed);
                                            return;
                                        }

                                        mViewGraph.invalidate();
                                        // Brings the value bar, and through its listener the text
                                        // and buttons, in line with the newly loaded entry of the
                                        // selected key.
                                        mSeekBarCent.setProgress(globals.tuningCurve[globals.keyPosi] + 102);
                                        if (globals.tuningCurve[globals.keyPosi] == 102) {
                                            mButtonPlus.setEnabled(false);
                                        } else if (globals.tuningCurve[globals.keyPosi] == -102) {
                                            mButtonMinus.setEnabled(false);
                                        }

                                        // Without a connection, the loaded table stays local only.
                                        if (mBleMidi.status() == null) {
                                            return;
                                        }
                                        // 送信
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setMessage(getString(R.string.Please_wait));
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();
                                        // Sends the whole table on a worker thread, since the
                                        // pauses between keys would otherwise block the UI.
                                        Runnable r = new Runnable() {
                                            @Override
                                            public void run() {
                                                MidiCommand midiCommand = new MidiCommand();
                                                // Keys 0 to 86 are sent with 1 as the last argument
                                                // and a 10 ms pause after each, so about 870 ms of
                                                // pauses in total.
                                                for (byte key = 0; key < 87; key++) {
                                                    midiCommand.tuningCurveSet(mBleMidi,
                                                            key,
                                                            globals.tuningCurve[key],
                                                            (byte) 1);
                                                    try {
                                                        Thread.sleep(10);     // 10ms待つ
                                                    } catch (InterruptedException e) {
                                                        // 最後のまで送信
                                                        Log.e("Error", "InterruptedException");
                                                    }
                                                }
                                                // The final key, 87, is sent with 0 as the last
                                                // argument, as single-key sends are.
                                                midiCommand.tuningCurveSet(mBleMidi,
                                                        (byte) 87,
                                                        globals.tuningCurve[87],
                                                        (byte) 0);
                                                // The spinner is removed only after all 88 keys have
                                                // been sent.
                                                progressDialog.dismiss();
                                            }
                                        };
                                        Thread t = new Thread(r);
                                        t.start();
                                    }
                                });
                                // Cancel and back-dismissal of the picker both restore the label,
                                // just as OK does.
                                dlg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        fileLoadButton.setTextColor(0xFF007AFF);
                                    }
                                });
                                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        fileLoadButton.setTextColor(0xFF007AFF);
                                    }
                                });
                                dlg.show();
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fileLoadButton.setTextColor(0xFF007AFF);
                            }
                        });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fileLoadButton.setTextColor(0xFF007AFF);
                    }
                });
                alertDialogBuilder.show();
            }
        });

        final TextView fileSaveButton = mView.findViewById(R.id.tuning_curve_file_save);
        fileSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileSaveButton.setTextColor(0x60007AFF);
                // Checked before the name prompt, so no name is asked for when storage is
                // unavailable.
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())==false){
                    warningMessage(R.string.File_access_error);
                    fileSaveButton.setTextColor(0xFF007AFF);
                    return;
                }
                final EditText editView = new EditText(getActivity());
                editView.setInputType(InputType.TYPE_CLASS_TEXT);
                editView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.Filename);
                alertDialogBuilder.setView(editView);
                alertDialogBuilder.setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name saves nothing; the label is restored as on Cancel.
                                if(editView.getText().length() == 0) {
                                    fileSaveButton.setTextColor(0xFF007AFF);
                                    return;
                                }
                                // Closes the name dialog before any overwrite confirmation is
                                // shown.
                                dialog.dismiss();
                                // The .crv extension is always appended so the load picker's
                                // filter finds the file. For example, "grand" becomes "grand.crv".
                                String filename = editView.getText().toString()+".crv";
                                File rootDir = Globals.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                                final File file = new File(rootDir, filename);
                                // An existing file is replaced only after the user confirms.
                                if(file.exists()) {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                                    dlg.setTitle(R.string.Confirm)
                                            .setMessage(R.string.Overwrite_msg)
                                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener(){
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The boolean result is not used here because
                                                    // fileSave shows its own warning on failure.
                                                    fileSave(file.getPath());
                                                    fileSaveButton.setTextColor(0xFF007AFF);
                                                }
                                            })
                                            .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    fileSaveButton.setTextColor(0xFF007AFF);
                                                }
                                            })
                                            .show();
                                } else {
                                    fileSave(file.getPath());
                                    fileSaveButton.setTextColor(0xFF007AFF);
                                }
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.Cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fileSaveButton.setTextColor(0xFF007AFF);
                            }
                        });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fileSaveButton.setTextColor(0xFF007AFF);
                    }
                });
                alertDialogBuilder.show();
            }
        });

        return mView;
    }

    /**
     * Formats the entry times 0.39 with two decimals, using the default locale's decimal
     * separator. For example, 10 gives "3.90" and -102 gives "-39.78".
     */
    private void setCentText(byte value) {
        mTextViewLevel.setText(String.format("%.2f", value * 0.39));
    }

    /**
     * Looks up the label for keys 0 to 87 in Constants.keyNumber.
     */
    private void setKeyNumberText(int key) {
        mTextViewKeyNumber.setText(Constants.keyNumber[key]);
    }


    /**
     * Undoes the two receiver registrations and the keyDetect(true) call made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiverKey);
        mBleMidi.keyDetect(false);
    }

    /**
     * Clears the menu so this screen shows no option items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * A missing "Connect" extra reads as false, so the icon is hidden.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean state = intent.getBooleanExtra("Connect", false);
            if(state) {
                mView.findViewById(R.id.tuning_curve_imageView_ble).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.tuning_curve_imageView_ble).setVisibility(View.GONE);
            }
        }
    };

    /**
     * A missing "Key" extra selects key 0. SeekBar clamps the progress to 0 to 87, and the key
     * bar's listener then does all the updating.
     */
    private BroadcastReceiver mMessageReceiverKey = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("Key", 0);
            mSeekBarKey.setProgress(key);
        }
    };

    /**
     * Shows a one-button warning dialog with the given string resource as its message. It is used
     * by both file paths.
     */
    void warningMessage(
            int id
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Warning)
                .setMessage(id)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Writes the first 88 bytes of globals.tuningCurve to fname in three steps: open, write, then
     * flush and close. Each failure shows File_access_error and returns false, and only a full
     * pass returns true.
     */
    boolean fileSave(String fname) {
        FileOutputStream writer;
        try {
            writer = new FileOutputStream(fname);
        } catch (FileNotFoundException e) {
            warningMessage(R.string.File_access_error);
            return false;
        }

        try {
            writer.write(globals.tuningCurve, 0, 88);
        } catch (IOException e) {
            warningMessage(R.string.File_access_error);
            // Closes the stream after a failed write. A close error here is ignored because the
            // warning has already been shown.
            try { writer.close(); } catch (IOException ignored) { }
            return false;
        }

        // Flushes before closing, so a failure to push out the written bytes is reported through
        // the same warning.
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            warningMessage(R.string.File_access_error);
            return false;
        }
        return true;
    }

}
