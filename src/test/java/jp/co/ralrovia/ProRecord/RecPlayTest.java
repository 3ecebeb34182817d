/*
 * Exercises the Rec and Play tab against the box and a MediaStore from MediaStoreProvider: playing
 * a bank, recording, polling, erasing, uploading a bank into a .mid file, downloading a file into
 * a bank, mailing and deleting files. Bank buttons count from 1 and the box's banks from 0, so
 * rec_radioButton3 plays box bank 2. The helpers at the end share the activity and the resolver:
 * record and playKeys fill a bank on the box, press and release work buttons and bars, and
 * fileList, choose and swipe work the file list dialog whose rows names() reads. Test files go in
 * through addFile and are checked with find and read.
 */
package jp.co.ralrovia.ProRecord;

import static jp.co.ralrovia.ProRecord.Constants.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralrovia.ProRecord.stubs.MediaStoreProvider;

/** Jobs 16-22: the Rec tab with the box and MediaStore: play, record, erase, upload, download, mail, delete. */
public class RecPlayTest extends AppTest {
    /**
     * The application's ContentResolver, set before each test and used by addFile, find and read.
     */
    private ContentResolver resolver;

    @Before
    public void mediaStore() {
        // Installs the MediaStore provider and grants storage write permission before each test,
        // then takes the resolver the helpers query.
        MediaStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void playSendsTheBankAndTheBarsAndStops() {
        // Box bank 2 gets a recording; bank button 1, box bank 0, stays empty.
        record(2);
        connect();
        recTab();
        tap(bank(1));
        press(R.id.rec_imageButton_play);
        // An empty bank refuses Play with this message.
        assertEquals("No data", message());

        tap(bank(3));
        release(R.id.rec_seekBar_speed, 7);  // not playing: kept for the next Play
        // The box still holds speed 5: the release sent nothing.
        assertArrayEquals(new byte[]{5}, box.get(CMD_ID_PLAY_SPEED));
        press(R.id.rec_imageButton_play);
        // Play sends the running flag with box bank 2, and the kept speed 7, shown as x1.4.
        assertArrayEquals(new byte[]{1, 2}, box.get(CMD_ID_PLAY));
        assertArrayEquals(new byte[]{7}, box.get(CMD_ID_PLAY_SPEED));
        // Play stays disabled while the bank plays.
        assertFalse(view(R.id.rec_imageButton_play).isEnabled());
        assertEquals("x1.4", text(R.id.rec_textView_speed));

        // Transpose progress 36 goes out as 76 and reads +12: 76 − 64 = 12 and 36 − 24 = 12.
        release(R.id.rec_seekBar_transpose, 36);
        assertArrayEquals(new byte[]{76}, box.get(CMD_ID_TRANSP_PLAY));
        assertEquals("+12", text(R.id.rec_textView_transpose));
        // Volume progress 4 goes out as 4 but reads 30 on screen.
        release(R.id.rec_seekBar_vol, 4);
        assertArrayEquals(new byte[]{4}, box.get(CMD_ID_PLAY_VOL));
        assertEquals("30", text(R.id.rec_textView_vol));

        idle(1000);  // the poll finds the box playing: nothing changes
        assertTrue(view(R.id.rec_imageButton_stop).isEnabled());
        // Stop sends flag 0, enables Play again and leaves bank button 3 picked.
        press(R.id.rec_imageButton_stop);
        assertEquals(0, box.get(CMD_ID_PLAY)[0]);
        assertTrue(view(R.id.rec_imageButton_play).isEnabled());
        assertTrue(bank(3).isChecked());
    }

    @Test
    public void recordStoresTheKeysAsAFormat0File() {
        connect();
        recTab();
        // Bank button 2 records into box bank 1.
        tap(bank(2));
        press(R.id.rec_imageButton_rec);
        assertArrayEquals(new byte[]{1, 1}, box.get(CMD_ID_REC));
        // The other bank buttons are disabled while recording.
        assertFalse(bank(1).isEnabled());
        playKeys();
        press(R.id.rec_imageButton_stop);

        // A standard MIDI file begins with MThd, and bytes 8 and 9 hold its format, so both zero
        // means format 0.
        byte[] smf = box.bank(1);
        assertEquals("MThd", new String(smf, 0, 4));
        assertEquals(0, smf[8] | smf[9]);
        assertTrue(bank(1).isEnabled());
        assertTrue(view(R.id.rec_imageButton_rec).isEnabled());
    }

    @Test
    public void pollFollowsARecordingStartedAndStoppedAtThePiano() {
        // The recording runs on box bank 3 before the app connects.
        box.set(CMD_ID_REC, 1, 3);
        connect();
        recTab();  // the first poll finds the recording on bank 4
        assertTrue(bank(4).isChecked());
        assertFalse(bank(4).isEnabled());
        assertTrue(view(R.id.rec_imageButton_stop).isEnabled());

        box.set(CMD_ID_REC, 0, 3);
        // Half a second of polling shows the stop: bank button 4 enabled again and Stop disabled.
        idle(500);
        assertTrue(bank(4).isEnabled());
        assertFalse(view(R.id.rec_imageButton_stop).isEnabled());
    }

    @Test
    public void trashYesErasesTheBank() throws Exception {
        // No bank is tapped, so Trash acts on bank button 1, box bank 0.
        record(0);
        connect();
        recTab();
        press(R.id.rec_imageButton_trash);
        assertEquals("Erase the recording in this bank?", message());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        awaitSpinner();
        assertNull(box.bank(0));

        press(R.id.rec_imageButton_trash);
        // Muted after the dialog opens and before OK, so the erase sent on OK gets no answer and
        // the app reports Failed.
        box.mute(true);  // no answer to the erase
        ok(ShadowAlertDialog.getLatestAlertDialog());
        await(() -> message().equals("Failed."));
    }

    @Test
    public void uploadWritesTheBankIntoANewMidFile() throws Exception {
        record(0);
        connect();
        recTab();
        // Publishes take.mid and returns its uri; its bytes must equal box bank 0.
        Uri uri = upload("take");
        assertArrayEquals(box.bank(0), read(uri));
        // The last dialog shown is closed once the file is published.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadWritesTheChosenFileIntoTheBank() throws Exception {
        record(9);
        byte[] song = box.bank(9);
        // A copy with byte 9 set to 1 is a format 1 file, which the app refuses.
        byte[] format1 = song.clone();
        format1[9] = 1;
        addFile("b song.mid", song, null);
        addFile("A song.mid", format1, null);
        // Four bytes, the header tag alone, are refused too.
        addFile("c short.mid", "MThd".getBytes(), null);
        connect();
        recTab();

        AlertDialog files = fileList(R.id.rec_imageButton_download);
        // Listed sorted by name, not in the order added.
        assertEquals(List.of("A song.mid", "b song.mid", "c short.mid"), names(files));
        choose(files, "A song.mid");
        assertEquals("This file is not supported.", message());
        choose(fileList(R.id.rec_imageButton_download), "c short.mid");
        assertEquals("This file is not supported.", message());
        // Neither refused file reached box bank 0.
        assertNull(box.bank(0));

        // With no bank tapped, the download goes into box bank 0.
        choose(fileList(R.id.rec_imageButton_download), "b song.mid");
        awaitSpinner();
        assertArrayEquals(song, box.bank(0));
    }

    @Test
    public void mailSendsTheChosenFile() throws Exception {
        Uri uri = addFile("song.mid", new byte[4], null);
        // A mail activity registered with the package manager for ACTION_SEND of message/rfc822,
        // so the send intent has an activity to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(mail, filter);
        recTab();  // no connection needed

        choose(fileList(R.id.rec_imageButton_mail), "song.mid");
        // The started activity is the send, carrying the chosen file's uri as EXTRA_STREAM.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void swipeAndYesDeletesOnlyTheAppsOwnFile() throws Exception {
        // A null owner leaves OWNER_PACKAGE_NAME unset; other.mid belongs to another package.
        addFile("mine.mid", new byte[4], null);
        addFile("other.mid", new byte[4], "org.example.other");
        recTab();
        AlertDialog files = fileList(R.id.rec_imageButton_mail);

        // Another package's file is refused with a message; the app's own file asks first and goes
        // on OK.
        swipe(files, "other.mid");
        assertEquals("This file cannot be deleted.", message());
        swipe(files, "mine.mid");
        assertEquals("Delete this file?", message());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The row is gone from the open list and the file from MediaStore, while other.mid stays
        // in both.
        assertEquals(List.of("other.mid"), names(files));
        assertNull(find("mine.mid"));
        assertNotNull(find("other.mid"));
    }

    @Test
    public void roundTripRecordUploadDownloadIntoAnotherBankAndPlay() throws Exception {
        connect();
        recTab();
        // Records into box bank 0, the default bank, and uploads it as take.mid.
        press(R.id.rec_imageButton_rec);
        playKeys();
        press(R.id.rec_imageButton_stop);
        upload("take");

        // Bank button 6 is box bank 5; the download must copy bank 0 byte for byte, and Play then
        // sends {1, 5}.
        tap(bank(6));
        choose(fileList(R.id.rec_imageButton_download), "take.mid");
        awaitSpinner();
        assertArrayEquals(box.bank(0), box.bank(5));
        press(R.id.rec_imageButton_play);
        assertArrayEquals(new byte[]{1, 5}, box.get(CMD_ID_PLAY));
    }

    // *** helpers ***

    /** Records ten keys into bank n on the box itself, as if played at the piano. */
    private void record(int n) {
        // REC on, then off around the keys, so the box sees a recording made at the piano.
        box.set(CMD_ID_REC, 1, n);
        playKeys();
        box.set(CMD_ID_REC, 0, n);
    }

    private void playKeys() {
        // Ten keys, 60 to 69, with 200 ms of idle time after each.
        for (int k = 0; k < 10; k++) {
            box.playKey(60 + k, 100);
            idle(200);
        }
    }

    /** Opens the Rec tab (starting the app first if needed). */
    private void recTab() {
        // Starts the app only if no step has yet; the mail and delete tests never connect.
        if (activity == null) start();
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(R.id.navigation_rec_play);
        idle();
    }

    /** Bank button n (1..10). */
    private RadioButton bank(int n) {
        // Looks the id up by name, rec_radioButton followed by n, through getIdentifier.
        return view(activity.getResources().getIdentifier("rec_radioButton" + n, "id", activity.getPackageName()));
    }

    private static void tap(RadioButton b) {
        // Clicks, then idles so the tab's reaction has run before the test reads it.
        b.performClick();
        idle();
    }

    /** Presses an image button (they act on touch down). */
    private void press(int id) {
        // Both event times are the current uptime, and no ACTION_UP follows.
        long t = SystemClock.uptimeMillis();
        view(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    /** Drags a bar to progress and lets go. */
    private void release(int id, int progress) {
        SeekBar bar = view(id);
        bar.setProgress(progress);
        // onStopTrackingTouch is called by hand after setProgress; the idle lets any send run
        // before the asserts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** The message of the latest dialog. */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Types a name into the upload dialog, OK, and waits for the new file to be published. */
    private Uri upload(String name) throws Exception {
        press(R.id.rec_imageButton_upload);
        // The dialog's own view is the EditText that takes the name, given without .mid.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        ok(dialog);
        await(() -> find(name + ".mid") != null);  // published when the transfer ends
        idle();
        return find(name + ".mid");
    }

    /** Opens the file list dialog with the download or mail button. */
    private AlertDialog fileList(int button) {
        press(button);
        // 100 ms for the dialog fragment tagged "fire" to show before it is looked up.
        idle(100);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fire");
        return (AlertDialog) f.getDialog();
    }

    private static List<String> names(AlertDialog files) {
        idle(100);
        RecyclerView list = files.findViewById(R.id.file_recycler_view);
        List<String> names = new ArrayList<>();
        // Only rows the RecyclerView holds as children are read, in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static View row(AlertDialog files, String name) {
        // The child index comes from names(), so a name not listed gives -1 and getChildAt returns
        // null.
        return ((RecyclerView) files.findViewById(R.id.file_recycler_view)).getChildAt(names(files).indexOf(name));
    }

    /** Taps the row of this file, then OK. */
    private static void choose(AlertDialog files, String name) {
        // Clicks the row, then OK on the list dialog.
        row(files, name).performClick();
        ok(files);
    }

    /** Swipes the row of this file to the left. */
    private static void swipe(AlertDialog files, String name) {
        View row = row(files, name);
        View list = (View) row.getParent();
        // Starts 10 px inside the list's right edge, at the row's middle height.
        float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth of x further left, reach x = 0 at the tenth, and the
        // up at 110 ms ends there.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // A second for the swipe's outcome to be shown.
        idle(1000);
    }

    /** A file already on the phone (the host's part); owner null is the app itself. */
    private Uri addFile(String name, byte[] bytes, String owner) throws Exception {
        ContentValues v = new ContentValues();
        // DISPLAY_NAME is the full name; TITLE drops the last four characters, the ".mid".
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.length() - 4));
        v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/midi");
        // OWNER_PACKAGE_NAME is set only for another package's file.
        if (owner != null) v.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, owner);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The bytes are written after the insert, through the new uri.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** The uri of the published file with this name, or null. */
    private Uri find(String name) {
        // Matches DISPLAY_NAME exactly and builds the uri by appending the first row's _ID to the
        // collection uri.
        try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            return c.moveToFirst() ? Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
