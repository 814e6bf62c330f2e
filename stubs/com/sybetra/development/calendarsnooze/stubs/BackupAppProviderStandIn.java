// Stand-in for the provider of the backup app that MyBackupPro asks (content://com.rerware.android.MyBackupPro,
// or .MyBackup for its free edition), for runs and tests; it is not in the app's manifest. Register it with
// Robolectric.buildContentProvider(BackupAppProviderStandIn.class).create(BackupAppProviderStandIn.AUTHORITY).get().
// It answers only from what the test or the start sets on that instance: MyBackupAuth/<n> gives 1 for a file
// index passed to authorize(n), else 0; MyBackupSDPath gives the path passed to setSdPath, else no cursor.
package com.sybetra.development.calendarsnooze.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BackupAppProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.rerware.android.MyBackupPro";

    private final Set<Integer> authorizedIndexes = new HashSet<>();
    private String sdPath;

    public synchronized void authorize(int fileIndex) {
        authorizedIndexes.add(fileIndex);
    }

    public synchronized void setSdPath(String path) {
        sdPath = path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("MyBackupAuth")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"authorized"});
            cursor.addRow(new Object[]{authorizedIndexes.contains(Integer.valueOf(segments.get(1))) ? 1 : 0});
            return cursor;
        }
        if (segments.size() == 1 && segments.get(0).equals("MyBackupSDPath") && sdPath != null) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"path"});
            cursor.addRow(new Object[]{sdPath});
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
