/*
 * Starts the app under Robolectric and checks the launch screen, the bottom bar's tabs and how
 * Back unwinds first an Adjustments sub-screen and then a tab change. Each test gets its activity
 * from start() and finds the fragment filling R.id.content through shown(), then checks the title
 * the activity set for it.
 */
package jp.co.ralrovia.ProRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Jobs 1 and 2: the launch screen and the bottom bar's tabs with Back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Calls idle() before the lookup so that the fragment found is the one the last tap or Back
     * asked for.
     */
    private static Fragment shown(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void launchShowsSoundAndAsksForBluetooth() {
        // Both Bluetooth permissions start out denied, so the launch has a request to make; the
        // test then reads the last request Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MainActivity activity = start();

        assertTrue(shown(activity) instanceof SoundFragment);
        assertEquals("Sound", activity.getTitle().toString());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Five items: Sound plus the four tabs the next test walks through.
        assertEquals(5, navigation.getMenu().size());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void tabsSwitchAndBackReturns() {
        // the user has answered the launch's request (AppTest grants it): Android answers a second request at once with no results
        MainActivity activity = start();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] ids = {R.id.navigation_metronome, R.id.navigation_rec_play, R.id.navigation_demo, R.id.navigation_adjust};
        Class<?>[] screens = {MetroFragment.class, RecFragment.class, DemoFragment.class, AdjustFragment.class};
        String[] titles = {"Metronome", "Rec and Play", "Demo Songs", "Adjustments"};
        // Each pass selects one tab and checks the fragment class and title at the same index of
        // the three arrays, so the arrays must stay in step.
        for (int i = 0; i < ids.length; i++) {
            navigation.setSelectedItemId(ids[i]);
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(titles[i], activity.getTitle().toString());
        }

        // an Adjustments row opens its sub-screen, which hides the bar; Back brings both back
        ListView rows = activity.findViewById(R.id.adjust_listView);
        // Row 11 is the Panel LED row; position and id are both 11.
        rows.performItemClick(null, 11, 11);
        assertTrue(shown(activity) instanceof PanelLedFragment);
        assertEquals("Panel LED", activity.getTitle().toString());
        assertEquals(View.GONE, navigation.getVisibility());
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof AdjustFragment);
        assertEquals("Adjustments", activity.getTitle().toString());
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // Back from a tab returns to the tab shown before it, Demo Songs, and the bar's selection
        // follows.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof DemoFragment);
        assertEquals("Demo Songs", activity.getTitle().toString());
        assertEquals(R.id.navigation_demo, navigation.getSelectedItemId());
    }
}
