/*
 * Exposes the DBHelper database to other components as a content provider. query runs the SQL text
 * passed in selection as is, insert always writes to the records table, and delete and update take
 * their table name from selectionArgs[1] and their WHERE clause from selection, with no bound
 * arguments. All four go through getWritableDatabase, so the first call opens or creates the file.
 */
package com.raldatro.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DBProvider extends ContentProvider {

    private static final String AUTHORITY = "com.raldatro.db.DBProvider";

    private static final String BASE_PATH = "DBProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/todos";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/todo";

    // used for the UriMatcher
    private static final int RECORDS = 10;
    private static final int RECORD_ID = 20;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, RECORDS);
        // "#" matches a numeric segment, so ".../DBProvider/42" maps to RECORD_ID and
        // ".../DBProvider" maps to RECORDS.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", RECORD_ID);
    }

    private DBHelper database;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself opens on the first
        // getWritableDatabase call.
        database = new DBHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // selection carries a complete SQL statement
        return database.getWritableDatabase().rawQuery(selection,null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insert("records",null,values);
        // SQLiteDatabase.insert returns -1 on failure, which yields ".../DBProvider/-1".
        return Uri.parse(CONTENT_URI + "/" + id);
    }

    // selectionArgs[1] holds the table name
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Callers must pass at least two selectionArgs; index 0 is never read, and the return is
        // the number of rows deleted.
        return database.getWritableDatabase().delete(selectionArgs[1],selection,null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed in the table named by selectionArgs[1].
        return database.getWritableDatabase().update(selectionArgs[1],values,selection,null);
    }

    private void checkColumns(String[] projection) {
    }

}
