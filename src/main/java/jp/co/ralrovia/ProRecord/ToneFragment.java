/*
 * Shows the instruments in Constants.InstrumentName as a single-choice list whose index is the
 * tone number. The saved tone is checked and scrolled into view before the click listener is
 * attached. Each tap then writes globals.tone and sends it while connected, with nothing to
 * confirm or revert. The up arrow is on while the view exists, and the BLE_MIDI receiver keeps the
 * connection icon current.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tone screen: a single-choice list of Constants.InstrumentName. A choice is stored in
 * globals.tone and, while connected, sent at once.
 */
public class ToneFragment extends Fragment
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Application object cast to Globals; globals.tone is both the checked row and the value sent.
     */
    Globals globals;
    private View mView;
    private BleMidi mBleMidi;

    public ToneFragment()
    {
        // Required empty public constructor
    }

    public static ToneFragment newInstance(String param1, String param2)
    {
        ToneFragment fragment = new ToneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mView = inflater.inflate(R.layout.fragment_tone, container, false);

        mBleMidi = BleMidi.getInstance();
        // The icon shows the link state as the view is built; the receiver updates it afterward.
        if(mBleMidi.status() != null)
            mView.findViewById(R.id.tone_imageView_ble).setVisibility(View.VISIBLE);
        else
            mView.findViewById(R.id.tone_imageView_ble).setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(Globals.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("BLE_MIDI"));

        // Lets onCreateOptionsMenu run so it can clear the menu.
        setHasOptionsMenu(true);

        globals = (Globals)getActivity().getApplication();

        ListView listView = mView.findViewById(R.id.tone_listView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, Constants.InstrumentName));
        // Single-choice mode keeps exactly one checked row, which setItemChecked below relies on.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checked before the listener is attached, so restoring the saved tone sends nothing.
        listView.setItemChecked(globals.tone, true);
        // Scrolls the saved tone into view; checking a row alone does not scroll.
        listView.setSelection(globals.tone);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The list index is the tone number the box takes.
                    globals.tone = (byte)position;
                    // The tone stays in globals even when disconnected, so the next visit still
                    // shows it checked.
                    if(mBleMidi.status() != null)
                    {
                        MidiCommand midiCommand = new MidiCommand();
                        // Sends the stored byte, the same value the list will check on the next
                        // visit.
                        midiCommand.toneSet(mBleMidi, globals.tone);
                    }
                }
            }
        );

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing leaves no Done or other item on this screen.
        menu.clear();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(Globals.getContext()).unregisterReceiver(mMessageReceiver);
        // The up arrow goes off as the view goes away; the next screen turns it on again if it
        // needs it.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A true Connect extra shows the BLE icon; false or a missing extra hides it.
            if(intent.getBooleanExtra("Connect", false))
                mView.findViewById(R.id.tone_imageView_ble).setVisibility(View.VISIBLE);
            else
                mView.findViewById(R.id.tone_imageView_ble).setVisibility(View.GONE);
        }
    };
}
