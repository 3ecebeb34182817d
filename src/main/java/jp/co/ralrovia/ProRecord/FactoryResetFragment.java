/*
 * Shows a factory-reset screen that, after the user confirms, sends a reset command to the device
 * over BleMidi on a worker thread and then resets the shared Globals state. The button does
 * nothing while the link is down, and the link is checked again after confirmation. A
 * non-cancelable spinner covers the screen during the send, and a failed send is reported in an
 * alert posted back to the UI thread through a Handler. The connection icon follows "BLE_MIDI"
 * broadcasts through a receiver that is registered in onCreateView and removed in onDestroyView.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FactoryResetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FactoryResetFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Root of the inflated layout, used by the receiver to find the connection icon.
     */
    private View mView;
    private BleMidi mBleMidi;

    /**
     * Application object whose reset() runs after every reset attempt, whatever the result.
     */
    Globals globals;

    public FactoryResetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FactoryResetFragment.
     */
    public static FactoryResetFragment newInstance(String param1, String param2) {
        // Stores both strings in the arguments bundle under ARG_PARAM1 and ARG_PARAM2.
        FactoryResetFragment fragment = new FactoryResetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is enabled here, and again in onCreateView each time the view is rebuilt.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //BottomNavigationViewをGoneにする
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        // Hides the activity's bottom navigation bar while this screen is shown.
        navigation.setVisibility(View.GONE);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_factory_reset, container, false);

        mBleMidi = BleMidi.getInstance();
        // Sets the icon from the link state at creation time. Later changes arrive through
        // mMessageReceiver.
        if (mBleMidi.status() != null)
            mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(View.GONE);
        // Undone in onDestroyView, because the receiver writes into mView.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));
        globals = (Globals)getActivity().getApplication();

        // Required for onCreateOptionsMenu to be called, which is where the menu is cleared.
        setHasOptionsMenu(true);

        TextView tv = mView.findViewById(R.id.factory_reset_button);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a link, the button does nothing and no dialog opens.
                if (mBleMidi.status() == null) return;
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.Confirm)
                        .setMessage(R.string.Reset_msg)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The link is checked again because it can drop while the
                                // confirmation dialog is open; if it has, Yes just closes the
                                // dialog.
                                if (mBleMidi.status() != null) {
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(getString(R.string.Please_wait));
                                    // Neither the back key nor an outside tap can close the
                                    // spinner. It stays up until the worker thread dismisses it.
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    // Created on the UI thread inside the click callback, so
                                    // anything posted to it runs on the UI thread.
                                    final Handler handler = new Handler();
                                    // 別スレッドを起動してファクトリーリセットを送信
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // factoryResetSet runs off the UI thread, and its
                                            // boolean result decides whether an error is shown.
                                            MidiCommand mc = new MidiCommand();
                                            final boolean result = mc.factoryResetSet(mBleMidi);
                                            progressDialog.dismiss();
                                            // The shared state is reset after the send whether it
                                            // succeeded or not.
                                            globals.reset();
                                            // Only a failure is reported. On success, the spinner
                                            // simply closes.
                                            if (!result) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // UIスレッドで操作
                                                        // Skipped once the screen has gone (rotated or left).
                                                        if (getActivity() == null) return;
                                                        new AlertDialog.Builder(getActivity())
                                                                .setTitle(R.string.Error)
                                                                .setMessage(R.string.Reset_failed)
                                                                .setPositiveButton(R.string.OK, null)
                                                                .show();
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            }
                        })
                        .setNegativeButton(R.string.No, null)
                        .show();

            }
        });
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //BLEとの接続状態を監視しているReceiverの登録を抹消
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item, so this screen shows no menu entries.
        menu.clear();
    }


    //BleMidiでブロードキャストされたIntentを受け取るReceiver
    private  BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A "BLE_MIDI" broadcast's "Connect" extra shows or hides the icon. A missing extra is
            // read as false and counts as disconnected.
            if(intent.getBooleanExtra("Connect", false))
                mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(View.GONE);
        }
    };
}
