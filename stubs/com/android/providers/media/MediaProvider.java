/*
 * Stand-in for the host's media provider (authority "media"), which Robolectric doesn't have. It
 * keeps MediaStore's image, video and audio rows in SQLite and answers query, insert, update and
 * delete with the caller's selection and arguments. The host registers it; it is not part of the
 * app's manifest. Rows carry the columns the app reads and writes (the media scanner fills them on
 * a device). As the host's provider does, a row inserted without a title gets its display name
 * less the extension, and deleting a row deletes its file.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video", "audio"};
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " duration INTEGER, width INTEGER, height INTEGER, resolution TEXT, orientation INTEGER,"
            + " artist TEXT, album_id INTEGER, composer TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "external.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (" + COLUMNS + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://media/<volume>/<images|video|audio>/media[/<id>] */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2))) {
            for (String table : TABLES) {
                if (table.equals(segments.get(1))) {
                    return table;
                }
            }
        }
        throw new IllegalArgumentException("Unknown media URI " + uri);
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private static String selectionWithId(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selectionWithId(uri, selection),
                selectionArgs, null, null, sortOrder);
        Context context = getContext();
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_data") && row.containsKey("relative_path") && row.containsKey("_display_name")) {
            row.put("_data", fileFor(row).getAbsolutePath());
        }
        String name = row.getAsString("_display_name");
        if (!row.containsKey("title") && name != null) {
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (!row.containsKey("date_modified")) {
            row.put("date_modified", now);
        }
        long id = helper.getWritableDatabase().insert(table(uri), null, row);
        if (id < 0) {
            return null;
        }
        Uri inserted = ContentUris.withAppendedId(hasId(uri) ? uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build() : uri, id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selectionWithId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                if (rows.getString(0) != null) {
                    new File(rows.getString(0)).delete();
                }
            }
        }
        int count = helper.getWritableDatabase().delete(table(uri), selectionWithId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Where a row that names only its folder and display name is kept: that folder of the shared
     * storage, the name completed by the extension of its MIME type.
     */
    private static File fileFor(ContentValues row) {
        String name = row.getAsString("_display_name");
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(row.getAsString("mime_type"));
        if (extension != null && !name.endsWith("." + extension)) {
            name = name + "." + extension;
        }
        return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path")), name);
    }

    /** The row's file, made (with its folders) when it is opened for writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        String kind = "images".equals(table) ? "image" : table;
        return hasId(uri) ? "vnd.android.cursor.item/" + kind : "vnd.android.cursor.dir/" + kind;
    }
}
