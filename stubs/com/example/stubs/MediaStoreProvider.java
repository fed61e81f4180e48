package com.example.stubs;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric doesn't have. It
 * keeps the rows inserted into it, answers queries in the sort order asked (one column, such as
 * title_key), and on a media-scanner broadcast adds that file (title from its name) or drops the
 * row of a file that is gone.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String[] COLUMNS = {Media._ID, Media.TITLE, Media.TITLE_KEY, Media.ARTIST,
            Media.ALBUM, Media.ALBUM_ID, Media.DURATION, Media.SIZE, Media.DATA, Media.IS_MUSIC};

    private final List<ContentValues> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan(new File(intent.getData().getPath()));
            }
        }, filter);
        return true;
    }

    private void scan(File file) {
        rows.removeIf(row -> file.getPath().equals(row.getAsString(Media.DATA)));
        if (file.exists()) {
            ContentValues values = new ContentValues();
            String title = file.getName().replaceFirst("\\.[^.]*$", "");
            values.put(Media.TITLE, title);
            values.put(Media.SIZE, file.length());
            values.put(Media.DATA, file.getPath());
            values.put(Media.IS_MUSIC, 1);
            insert(Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put(Media._ID, id);
        if (!row.containsKey(Media.TITLE_KEY)) {
            row.put(Media.TITLE_KEY, row.getAsString(Media.TITLE).toLowerCase());
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> sorted = new ArrayList<>(rows);
        if (sortOrder != null) {
            sorted.sort(Comparator.comparing(row -> String.valueOf(row.get(sortOrder))));
        }
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ContentValues row : sorted) {
            Object[] values = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                values[i] = row.get(COLUMNS[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
