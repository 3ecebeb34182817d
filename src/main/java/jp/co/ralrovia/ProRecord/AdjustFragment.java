/*
 * Shows the Adjustments tab as a list of sixteen settings pages. On the first visit after
 * connecting, it also reads every adjustment value from the box, so each page opens with the box's
 * values. onCreateView restores the bottom bar and hides the up arrow, both of which the
 * sub-screens change. It then builds the list from TITLES and swaps in the chosen page on the back
 * stack. load runs the reads on a worker thread that starts one second later and reports back
 * through a main-thread Handler, while the BLE_MIDI receiver keeps the connection icon in step
 * with the link.
 */
package jp.co.ralrovia.ProRecord;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Adjustments tab: one row per sub-screen. The box's adjustment values are read once per
 * connection (adjustLoadFlag, cleared by BleMidi on disconnect), like MetroFragment's metroLoadFlag.
 */
public class AdjustFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Row titles; onItemClick opens the sub-screen with the same index.
     */
    private static final int[] TITLES = {R.string.Touch_Control, R.string.Note_Repeat_Limit, R.string.Each_Key_Volume,
            R.string.Black_Key_Volume, R.string.Tuning, R.string.Auto_Sensor, R.string.Pedal_Position, R.string.Key_Depth,
            R.string.Continuous_Note_on, R.string.Iq_player_system, R.string.MIDI_IN_Port, R.string.Panel_LED,
            R.string.Piano_Type, R.string.Tuning_Curve, R.string.Factory_Reset, R.string.Information};

    /**
     * Kept as a field so the receiver can still update the connection icon after onCreateView
     * returns.
     */
    private View mView;
    private BleMidi mBleMidi;

    /**
     * The Application object cast to Globals; it holds the values load reads and adjustLoadFlag.
     */
    Globals globals;

    public AdjustFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both strings into the arguments Bundle, which the framework hands back if it
     * re-creates the fragment.
     */
    public static AdjustFragment newInstance(String param1, String param2) {
        AdjustFragment fragment = new AdjustFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The sub-screens hide the bottom bar and turn the up arrow on; this top-level screen
        // undoes both when it comes back.
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        navigation.setVisibility(View.VISIBLE);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(false); }

        mView = inflater.inflate(R.layout.fragment_adjust, container, false);
        globals = (Globals) getActivity().getApplication();

        mBleMidi = BleMidi.getInstance();
        // A non-null status() is the test for a live link on every screen here; the load runs only
        // then, and only if no load has finished since connecting.
        if (mBleMidi.status() != null) {
            mView.findViewById(R.id.adjust_imageView_ble).setVisibility(View.VISIBLE);
            if (!globals.adjustLoadFlag) load();
        } else
            mView.findViewById(R.id.adjust_imageView_ble).setVisibility(View.GONE);
        // Registered on each onCreateView and removed in onDestroyView, so each view has one
        // receiver for as long as it exists.
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        String[] titles = new String[TITLES.length];
        // Resource ids are turned into text because ArrayAdapter needs strings; the array keeps
        // TITLES' order, which the click switch relies on.
        for (int i = 0; i < TITLES.length; i++) titles[i] = getString(TITLES[i]);
        ListView listView = mView.findViewById(R.id.adjust_listView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Fragment fragment;
                // Position maps to a sub-screen by index, matching TITLES: position 12 is
                // Piano_Type and opens PianoTypeFragment. Every position past 14 opens
                // InfoFragment, so a new row needs both a case here and an entry in TITLES at the
                // same index.
                switch (position) {
                    case 0: fragment = TouchFragment.newInstance("", ""); break;
                    case 1: fragment = NoteRepeatFragment.newInstance("", ""); break;
                    case 2: fragment = IndividualKeyFragment.newInstance("", ""); break;
                    case 3: fragment = BlackKeyFragment.newInstance("", ""); break;
                    case 4: fragment = TuningFragment.newInstance("", ""); break;
                    case 5: fragment = AutoSensorFragment.newInstance("", ""); break;
                    case 6: fragment = PedalFragment.newInstance("", ""); break;
                    case 7: fragment = KeyDepthFragment.newInstance("", ""); break;
                    case 8: fragment = ContinuousNoteFragment.newInstance("", ""); break;
                    case 9: fragment = IqPlayerFragment.newInstance("", ""); break;
                    case 10: fragment = MidiInFragment.newInstance("", ""); break;
                    case 11: fragment = PanelLedFragment.newInstance("", ""); break;
                    case 12: fragment = PianoTypeFragment.newInstance("", ""); break;
                    case 13: fragment = TuningCurveFragment.newInstance("", ""); break;
                    case 14: fragment = FactoryResetFragment.newInstance("", ""); break;
                    default: fragment = InfoFragment.newInstance("", ""); break;
                }
                // replace plus addToBackStack lets Back pop the sub-screen and re-create this
                // view, and that is when onCreateView shows the bottom bar again.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // The last two animations play when the back stack is popped.
                transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
                transaction.replace(R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return mView;
    }

    /**
     * Reads the values the sub-screens show on a worker thread under a spinner, the tuning curve
     * too when its mode is on. The first read without a reply stops the load and shows
     * Load_failed. The flag is set either way, as MetroFragment does, so a silent box does not
     * hold up every visit. The worker starts from the main looper 1 s on, after the Sound screen's
     * read of the box that is posted 1 s after connecting: both wait on Globals.midiRxData.
     */
    private void load() {
        // Not cancelable, so the pages cannot be opened while the reads are under way.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Created on the main thread during onCreateView, so both the delayed start and the result
        // post run on the main looper.
        final Handler handler = new Handler();
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // One MidiCommand serves the whole chain of reads.
                MidiCommand mc = new MidiCommand();
                // && short-circuits: the first get that returns false skips every later read, and
                // the values after it keep whatever Globals already held. The curve itself is read
                // only when globals.tuningCurveMode is 1, and that check comes after
                // tuningCurveModeGet in the same chain.
                final boolean result = mc.touchGet(mBleMidi) && mc.noteRepeatGet(mBleMidi)
                        && mc.blackKeyGet(mBleMidi) && mc.eachKeyGet(mBleMidi) && mc.tuningGet(mBleMidi)
                        && mc.autoSensorGet(mBleMidi) && mc.pedalGet(mBleMidi) && mc.dumperGet(mBleMidi)
                        && mc.keyDepthLowerGet(mBleMidi) && mc.keyDepthUpperGet(mBleMidi)
                        && mc.continuousNoteOnGet(mBleMidi) && mc.midiInPortGet(mBleMidi)
                        && mc.panelLedGet(mBleMidi) && mc.pianoTypeGet(mBleMidi) && mc.tuningCurveModeGet(mBleMidi)
                        && (globals.tuningCurveMode != 1 || mc.tuningCurveGet(mBleMidi))
                        && mc.playerSystemGet(mBleMidi) && mc.playerTimingGet(mBleMidi) && mc.playerMinVolGet(mBleMidi);
                // Set whether or not the reads succeeded; it is written from the worker thread.
                globals.adjustLoadFlag = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the check below, so the spinner closes even when the
                        // screen was left during the load.
                        progressDialog.dismiss();
                        // The screen may have been left while loading.
                        if (!result && getActivity() != null) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.Error)
                                    .setMessage(R.string.Load_failed)
                                    .setPositiveButton(R.string.OK, null)
                                    .show();
                        }
                    }
                });
            }
        });
        // The thread is built now but started only after the 1000 ms delay, and it still starts if
        // the view is destroyed in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                worker.start();
            }
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true Connect extra shows the BLE icon; false or a missing extra hides it.
            if (intent.getBooleanExtra("Connect", false))
                mView.findViewById(R.id.adjust_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.adjust_imageView_ble).setVisibility(View.GONE);
        }
    };
}
