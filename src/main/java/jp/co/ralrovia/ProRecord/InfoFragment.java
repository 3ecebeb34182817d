package jp.co.ralrovia.ProRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
 * Use the {@link InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    Globals globals;

    private View mView;
    /**
     * Shows or hides the BLE icon on each "BLE_MIDI" broadcast. A missing "Connect" extra counts
     * as disconnected. It writes into mView, so it must only be registered while the view exists.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Connect", false)) {
                mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(android.view.View.VISIBLE);
            } else {
                mView.findViewById(R.id.factory_reset_imageView_ble).setVisibility(android.view.View.GONE);
            }
        }
    };

    /**
     * An empty public constructor lets the framework recreate the fragment. Use newInstance to
     * pass arguments.
     */
    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance(String param1, String param2) {
        InfoFragment fragment = new InfoFragment();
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
        // The bottom navigation and up key are changed only while this screen is shown.
        // onDestroyView restores both.
        bottomNav.setVisibility(View.GONE);

        // バーにアップキーを表示
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mView = inflater.inflate(R.layout.fragment_info, container, false);

        // Must stay paired with the unregister in onDestroyView. Otherwise the receiver keeps
        // firing into a discarded view.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // globals
        globals = (Globals) getActivity().getApplication();

        // メニュー
        setHasOptionsMenu(true);

        // アプリのバージョンを表示
        String appVer = "-.--";
        // If the package lookup fails, the placeholder "-.--" stays as the shown version.
        PackageManager packageManager = getContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        TextView textView = mView.findViewById(R.id.info_TextView_app_ver);
        textView.setText(getString(R.string.Version) + " " + appVer);

        // boxの製品名を表示
        textView = mView.findViewById(R.id.info_TextView_box_model);
        // Only the ProRecord and ProScan models have product names. Any other value shows "-".
        // Unconnected, boxType keeps the default model or the last one read.
        if (globals.boxType == Constants.MODEL_PROREC) {
            textView.setText(getString(R.string.ProRecord));
        } else if (globals.boxType == Constants.MODEL_PROSCAN) {
            textView.setText(getString(R.string.ProScan));
        } else {
            // 未接続時はとりあえず
            textView.setText("-");
        }

        // boxのバージョンを表示
        textView = mView.findViewById(R.id.info_TextView_box_ver);
        textView.setText(new String(globals.boxVersion));

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);

        BottomNavigationView bottomNav = getActivity().findViewById(R.id.navigation);
        bottomNav.setVisibility(View.VISIBLE);

        // バーからアップキーを消す
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears the menu so none of the activity's items appear on this screen.
        menu.clear();
    }
}
