/*
 * Hosts each screen as a fragment in the content container and keeps the title and bottom
 * navigation in step with the fragment on top. The first screen is added once at creation; each
 * tab tap replaces the content and pushes a back-stack entry, and onBackStackChanged runs after
 * each push or pop to set the title, check the matching tab or finish the activity when the
 * container is empty. It also initialises Globals and records in globals.permissionLocation
 * whether the Bluetooth permissions (Android 12 and up) or fine location (older versions) are
 * granted, asking for them when missing.
 */
package jp.co.ralrovia.ProRecord;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    Globals globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView because views already inflated would not pick
        // it up.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first screen is added without addToBackStack, so popping every entry returns to it
        // instead of emptying the container. A recreated activity (after a rotation) gets its
        // screens back from the saved state.
        if (savedInstanceState == null) transaction.add(R.id.content, SoundFragment.newInstance("", ""));
        transaction.commit();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The initial add is not a back-stack change, so onBackStackChanged does not run for it
        // and the title for SoundFragment is set here.
        setTitle(R.string.Sound);

        globals = (Globals)getApplication();
        globals.init();

        // Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must already be granted
            // for the flag to be set without asking.
            if ((checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
                globals.permissionLocation = true;
            } else {
                // Request code 0 routes the answer to case 0 of onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 0);
            }
        } else {
            // Older versions need fine location for BLE scanning; the same flag records it.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                globals.permissionLocation = true;
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An interrupted request delivers empty results
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag follows the first result only: BLUETOOTH_CONNECT on Android 12 and
                    // up, ACCESS_FINE_LOCATION below.
                    globals.permissionLocation = true;
                } else {
                    globals.permissionLocation = false;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for the Load and Done titles leaves those items to the fragments' own
        // handlers, such as KeyDepthFragment's Done; items are matched by title text, not id.
        if(getString(R.string.Load).equals(item.getTitle())){
            return false;
        }else if(getString(R.string.Done).equals(item.getTitle())){
            return false;
        }

        // Any other item, including the Up arrow that sub-screens turn on, acts as Back: it pops
        // the top back-stack entry, or closes the activity when none is left.
        super.onBackPressed();
        return true;
    }

    /**
     * Each tab switch is a replace pushed onto the back stack, so Back retraces earlier tab
     * selections one at a time; Up is turned off because tab screens are top-level.
     */
    private NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }

            switch (item.getItemId()) {
                case R.id.navigation_home:
                    transaction.replace(R.id.content, SoundFragment.newInstance("", ""));
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                case R.id.navigation_metronome:
                    transaction.replace(R.id.content, MetroFragment.newInstance("", ""));
                    transaction.addToBackStack(null);  // currentスタックに追加
                    transaction.commit();
                    return true;
                case R.id.navigation_rec_play:
                    transaction.replace(R.id.content, RecFragment.newInstance("", ""));
                    transaction.addToBackStack(null);  // currentスタックに追加
                    transaction.commit();
                    return true;
                case R.id.navigation_demo:
                    transaction.replace(R.id.content, DemoFragment.newInstance("", ""));
                    transaction.addToBackStack(null);  // currentスタックに追加
                    transaction.commit();
                    return true;
                case R.id.navigation_adjust:
                    transaction.replace(R.id.content, AdjustFragment.newInstance("", ""));
                    transaction.addToBackStack(null);  // currentスタックに追加
                    transaction.commit();
                    return true;
            }
            // Returning false for an unknown id leaves the tab selection unchanged; true makes the
            // tapped item show as selected.
            return false;
        }
    };

    @Override
    public void onBackStackChanged() {
        // After a push or pop this is the fragment now showing in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // An empty container means nothing is left to show, so the activity closes.
        if (fragment == null) {
            finish();
        }else {
            BottomNavigationView navigation = findViewById(R.id.navigation);

            // Tone, Reverb, Effect, EQ and Transpose count as part of the Sound tab and check item
            // 0; Metro, Rec, Demo and Adjust check items 1 to 4.
            if (fragment instanceof SoundFragment) {
                setTitle(R.string.Sound);
                navigation.getMenu().getItem(0).setChecked(true);  // checked
            }else if(fragment instanceof ToneFragment) {
                setTitle(R.string.Tone);
                navigation.getMenu().getItem(0).setChecked(true);  // checked
            }else if(fragment instanceof ReverbFragment) {
                setTitle(R.string.Reverb);
                navigation.getMenu().getItem(0).setChecked(true);
            }else if(fragment instanceof EffectFragment) {
                setTitle(R.string.Effect);
                navigation.getMenu().getItem(0).setChecked(true);
            }else if(fragment instanceof EqalizerFragment) {
                setTitle(R.string.Four_Band_EQ);
                navigation.getMenu().getItem(0).setChecked(true);
            }else if(fragment instanceof TransposeFragment) {
                setTitle(R.string.Transpose);
                navigation.getMenu().getItem(0).setChecked(true);
            }else if(fragment instanceof MetroFragment) {
                setTitle(R.string.Metronome);
                navigation.getMenu().getItem(1).setChecked(true);  // checked
            }else if(fragment instanceof RecFragment) {
                setTitle(R.string.Rec_and_Play);
                navigation.getMenu().getItem(2).setChecked(true);  // checked
            }else if(fragment instanceof DemoFragment) {
                setTitle(R.string.Demo_Songs);
                navigation.getMenu().getItem(3).setChecked(true);  // checked
            }else if(fragment instanceof AdjustFragment) {
                setTitle(R.string.Adjustments);
                navigation.getMenu().getItem(4).setChecked(true);  // checked
            }else if(fragment instanceof TouchFragment) {
                // From here on the screens change only the title and leave the checked tab as it
                // was; a fragment type not listed keeps the previous title.
                setTitle(R.string.Touch_Control);
            }else if(fragment instanceof NoteRepeatFragment) {
                setTitle(R.string.Note_Repeat_Limit);
            }else if(fragment instanceof IndividualKeyFragment) {
                setTitle(R.string.Each_Key_Volume);
            }else if(fragment instanceof BlackKeyFragment) {
                setTitle(R.string.Black_Key_Volume);
            }else if(fragment instanceof TuningFragment) {
                setTitle(R.string.Tuning);
            }else if(fragment instanceof AutoSensorFragment) {
                setTitle(R.string.Auto_Sensor);
            }else if(fragment instanceof PedalFragment) {
                setTitle(R.string.Pedal_Position);
            }else if(fragment instanceof KeyDepthFragment) {
                setTitle(R.string.Key_Depth);
            }else if(fragment instanceof ContinuousNoteFragment) {
                setTitle(R.string.Continuous_Note_on);
            }else if(fragment instanceof IqPlayerFragment) {
                setTitle(R.string.Iq_player_system);
            }else if(fragment instanceof MidiInFragment) {
                setTitle(R.string.MIDI_IN_Port);
            }else if(fragment instanceof PanelLedFragment) {
                setTitle(R.string.Panel_LED);
            }else if(fragment instanceof PianoTypeFragment) {
                setTitle(R.string.Piano_Type);
            }else if(fragment instanceof TuningCurveFragment) {
                setTitle(R.string.Tuning_Curve);
            }else if(fragment instanceof FactoryResetFragment) {
                setTitle(R.string.Factory_Reset);
            }else if(fragment instanceof InfoFragment) {
                setTitle(R.string.Information);
            }
        }
    }

    /**
     * Only the metronome tab is enabled or disabled; the other tabs are left as they are.
     */
    public void navigation_enabled(final boolean enabled){
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.getMenu().findItem(R.id.navigation_metronome).setEnabled(enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
