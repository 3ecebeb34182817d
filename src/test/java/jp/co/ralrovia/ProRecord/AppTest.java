/*
 * Shared Robolectric base. Each test gets a reset BleMidi and LocalBroadcastManager, granted
 * Bluetooth and location permissions, and a newly installed PianoBox, then drives MainActivity
 * through the helpers here. Tests set box state first, then call start(), openBleDialog() or
 * connect(); these set activity and controller, which view(), text(), row() and done() rely on.
 * idle() runs only due main-looper work in virtual time, while await() also sleeps in real time so
 * worker threads can finish.
 */
package jp.co.ralrovia.ProRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.ralrovia.ProRecord.stubs.PianoBox;

/**
 * Base of the tests that run the app with the piano box stand-in: each test starts with a fresh
 * BleMidi, the permissions granted and the box installed (not yet connected).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The box; set its state before connect() for the app to read it. */
    protected PianoBox box;
    /** The running MainActivity (set by start() or connect()). */
    protected MainActivity activity;
    /** Drives the activity's lifecycle (rotate() recreates it). */
    protected ActivityController<MainActivity> controller;

    /**
     * Runs before every test and ahead of start(), so the singletons are cleared before the app
     * first uses them.
     */
    @Before
    public void freshAppAndBox() throws Exception {
        // BleMidi and LocalBroadcastManager are singletons that would carry one test's link and
        // receivers into the next
        for (Field f : new Field[]{BleMidi.class.getDeclaredField("sInstance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            // Both fields are static, so set takes null as its object, and the next use does not
            // find the previous test's instance.
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        box = PianoBox.install();
    }

    /** Pauses the activity, as leaving the app does, so no screen's poll timer runs on into the next test. */
    @After
    public void pauseTheActivity() {
        // controller is null when a test never started the activity.
        if (controller != null) controller.pause();
    }

    /** Starts MainActivity on the Sound screen. */
    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible before the idle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Turns the phone: the system destroys the activity and recreates it with its fragments. */
    protected void rotate() {
        // recreate() builds a new MainActivity, so activity must be read again, or the helpers
        // would search the destroyed one's views.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** Opens the Bluetooth dialog from the Sound screen (starting the app first if needed). */
    protected AlertDialog openBleDialog() {
        // Starts the app only when needed, so a test can open the dialog without calling start()
        // itself.
        if (activity == null) start();
        view(R.id.bluetooth_area).performClick();
        idle();
        // The cast expects the tap on the Bluetooth area to have made an AlertDialog the newest
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps row i of the Bluetooth dialog: connects to that device, or disconnects the connected one. */
    protected static void tapRow(AlertDialog dialog, int i) {
        // Position i is also passed as the row id.
        dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    /** The text row i of the Bluetooth dialog shows. */
    protected static String rowText(AlertDialog dialog, int i) {
        ListView list = dialog.getListView();
        // Builds the row through the adapter instead of reading a laid-out child, so it works
        // whatever the list has drawn. The row view must be a TextView.
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    /** Taps OK on a dialog. */
    protected static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Connects to the box as a user does (Sound > Bluetooth, tap "ProRecord", OK) and waits the 1 s after which the app reads the box. */
    protected void connect() {
        AlertDialog dialog = openBleDialog();
        tapRow(dialog, 0);
        ok(dialog);
        // The 1 s idle lets the app's delayed read of the box fall due before the test goes on.
        idle(1000);
    }

    /** Runs the main looper's due work. */
    protected static void idle() {
        // Runs only tasks already due, and no virtual time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms milliseconds pass on the main looper, running what falls due. */
    protected static void idle(long ms) {
        // Moves the virtual clock forward, so delayed posts such as the 1 s read run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper in 20 ms real-time steps while worker threads run, until the condition holds (5 s at most). */
    protected static void await(BooleanSupplier condition) {
        await(condition, 5000);
    }

    /** As await(condition), for at most ms milliseconds. */
    protected static void await(BooleanSupplier condition, long ms) {
        // ms / 20 rounds down, so 5000 gives at most 250 rounds of a 20 ms sleep plus idle. A
        // condition that already holds skips the loop.
        for (int i = 0; i < ms / 20 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the newest dialog (a "Please wait" spinner a worker thread closes) has closed. */
    protected static void awaitSpinner() {
        // The dialog is captured before the wait, so a dialog shown later is not the one waited
        // on. If the newest dialog is already closed, the wait ends at once.
        Dialog spinner = ShadowDialog.getLatestDialog();
        await(() -> !spinner.isShowing());
    }

    /** Taps row i of the Adjustments list. */
    protected void row(int i) {
        ListView rows = view(R.id.adjust_listView);
        // Position i is also passed as the row id.
        rows.performItemClick(null, i, i);
        idle();
    }

    /**
     * Taps Done, the one item of an Adjust sub-screen's action bar menu. Its title is first made an
     * equal copy of getString(R.string.Done), not the same String, as a device's resources may give.
     */
    protected void done() {
        // The menu comes from the Toolbar the activity uses as its action bar.
        Menu menu = ((Toolbar) view(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.Done), menu.getItem(0).getTitle());
        menu.getItem(0).setTitle(new String(activity.getString(R.string.Done)));
        // Fires the item whose id is Menu.NONE (0), with no flags.
        menu.performIdentifierAction(Menu.NONE, 0);
        idle();
    }

    /**
     * Draws a graph view (each key volume, tuning curve) and asserts that every line, point, label
     * (right-aligned: it ends at x) and the keyboard bitmap it draws lie within the view's width.
     */
    protected static void assertDrawnInside(View graph) {
        List<Float> xs = new ArrayList<>();
        // A Canvas with no bitmap whose overrides skip super records x positions instead of
        // painting.
        graph.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                xs.add(startX);
                xs.add(stopX);
            }

            @Override
            public void drawPoint(float x, float y, Paint paint) {
                xs.add(x);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Right-aligned text spans from x minus its measured width up to x, so both ends
                // are checked.
                xs.add(x - paint.measureText(text));
                xs.add(x);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                xs.add(left);
                // The bitmap spans from left to left plus its width in pixels.
                xs.add(left + bitmap.getWidth());
            }
        });
        // An empty or small draw would pass the range check with nothing in it, so more than 88
        // values are required.
        assertTrue(xs.size() > 88);
        // The bounds include both ends, 0 and the width in pixels, and the message names the x
        // that falls outside.
        for (float x : xs) assertTrue(x + " outside 0.." + graph.getWidth(), x >= 0 && x <= graph.getWidth());
    }

    /** The view with this id in the running activity. */
    protected <T extends View> T view(int id) {
        // findViewById gives null for an id missing from the current layout. Callers cast the
        // result without checking.
        return activity.findViewById(id);
    }

    /** The text of the TextView with this id in the running activity. */
    protected String text(int id) {
        // The cast fails if the view with this id is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }
}
