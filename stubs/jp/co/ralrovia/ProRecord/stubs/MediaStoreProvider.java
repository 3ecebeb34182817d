/*
 * Nothing outlives one provider instance: each install() builds a fresh in-memory table and hands
 * back the new provider, so rows do not persist across tests as they would in the device's
 * MediaStore.
 */
package jp.co.ralrovia.ProRecord.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks.
 * Only the audio collection, content://media/{external|external_primary}/audio/media[/id], as
 * RecFragment and FileDialogFragment use it: both volumes hold the same rows. Rows live in an
 * in-memory SQLite table, files in a temporary folder under the app's cache dir. As in MediaStore,
 * a query of the whole collection leaves out pending rows, while a row's own uri reaches it.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "audio";
    private SQLiteDatabase db;
    private File dir;

    /**
     * Registers the provider and maps "mid" to "audio/midi", the type RecFragment stores, in MimeTypeMap.
     * Robolectric's map says "audio/sp-midi" and above API 30 its shadow adds mappings only to a cleared
     * map, so then "mid" is its only entry (the app looks up nothing else). Call per test.
     */
    public static MediaStoreProvider install() {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        if (!"audio/midi".equals(map.getMimeTypeFromExtension("mid"))) {
            shadowOf(map).clearMappings();
            shadowOf(map).addExtensionMimeTypeMapping("mid", "audio/midi");
        }
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        dir = new File(getContext().getCacheDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Audio.Media.DISPLAY_NAME + " TEXT, "
                + MediaStore.Audio.Media.TITLE + " TEXT, "
                + MediaStore.Audio.Media.MIME_TYPE + " TEXT, "
                + MediaStore.Audio.Media.IS_PENDING + " INTEGER NOT NULL DEFAULT 0, "
                + MediaStore.Audio.Media.DATA + " TEXT, "
                + MediaStore.Audio.Media.OWNER_PACKAGE_NAME + " TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (id(uri) != null) throw new IllegalArgumentException("Not a collection: " + uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.Audio.Media.OWNER_PACKAGE_NAME)) {  // a test may set another owner
            String pkg = getCallingPackage();
            row.put(MediaStore.Audio.Media.OWNER_PACKAGE_NAME, pkg != null ? pkg : getContext().getPackageName());
        }
        long id = db.insert(TABLE, null, row);
        if (id == -1) return null;
        // The file lives in the temporary folder whatever path the caller gave.
        File file = new File(dir, id + "_" + row.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues data = new ContentValues();
        data.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        db.update(TABLE, data, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
        // No ContentObserver is notified here or in update and delete, unlike MediaStore, which
        // notifies changes on its uris; observers of the collection never fire in tests.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        if (id(uri) == null) {
            where = "(" + where + ") AND " + MediaStore.Audio.Media.IS_PENDING + "=0";
        }
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // Any caller may update or delete any row whatever its OWNER_PACKAGE_NAME, while
        // MediaStore under scoped storage refuses other apps' items without a grant.
        return db.update(TABLE, values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        try (Cursor c = db.query(TABLE, new String[]{MediaStore.Audio.Media.DATA}, where, whereArgs, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(TABLE, where, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        Long id = id(uri);
        if (id == null) return "vnd.android.cursor.dir/audio";
        try (Cursor c = db.query(TABLE, new String[]{MediaStore.Audio.Media.MIME_TYPE},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = id(uri);
        if (id == null) throw new FileNotFoundException("Not an item: " + uri);
        try (Cursor c = db.query(TABLE, new String[]{MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No row: " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The row id of an item uri, null for the collection; any other uri is refused. */
    private static Long id(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || s.size() < 3 || s.size() > 4
                || !(s.get(0).equals(MediaStore.VOLUME_EXTERNAL) || s.get(0).equals(MediaStore.VOLUME_EXTERNAL_PRIMARY))
                || !s.get(1).equals("audio") || !s.get(2).equals("media")) {
            // Images, video, downloads and other volumes all end here with
            // IllegalArgumentException, whereas MediaStore serves them.
            throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
        return s.size() == 4 ? Long.valueOf(s.get(3)) : null;
    }

    /** The caller's selection, narrowed to the uri's row; its arguments go into args. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        String where = selection != null ? "(" + selection + ")" : "1";
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        Long id = id(uri);
        if (id != null) {
            where += " AND " + MediaStore.Audio.Media._ID + "=?";
            args.add(String.valueOf(id));
        }
        return where;
    }
}
