package com.google.android.play.deku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Started by the manifest with the app: binds the host's broker through DekuLifecycleManager, and
 * answers the host's queries with the one-row experiment flags. It takes no writes.
 */
public final class DekuContentProvider extends ContentProvider {
    private ExperimentInfoDbHelper dbHelper;
    private DekuLifecycleManager lifecycleManager;

    @Override
    public boolean onCreate() {
        dbHelper = new ExperimentInfoDbHelper(getContext());
        lifecycleManager = new DekuLifecycleManager(getContext(), dbHelper);
        lifecycleManager.bind();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.query(projection);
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
