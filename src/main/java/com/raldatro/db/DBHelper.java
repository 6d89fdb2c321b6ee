/*
 * Opens and creates the SQLite file named by DATABASE_NAME, the same file DBExportImport copies
 * and DBProvider queries. On first open onCreate builds the settings and records tables; the
 * version number is handed to SQLiteOpenHelper, which compares it with the one stored in the file.
 */
package com.raldatro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "CHATDB";
    /**
     * When the file holds a lower version, SQLiteOpenHelper calls onUpgrade rather than onCreate,
     * so tables are not rebuilt through onCreate for existing installs.
     */
    private static final int DATABASE_VERSION = 122;
    private static final String CREATE_SETTINGS ="create table if not exists settings(_id integer, data text not null);";
    /**
     * time and timem are required integers; time is what forceAllNotesToResync reads as each
     * note's ID.
     */
    private static final String CREATE_RECORDS ="create table if not exists records(_id integer primary key autoincrement, ht text null,bt text null,ht_low text null,bt_low text null,data1 integer null,data2 integer null,data3 integer null,data4 text null,data5 text null,data6 text null,data7 text null,time integer not null,timem integer not null);";
    private static final String CREATE_RECORDS_BACKUP ="create table if not exists records_backup(_id, ht text null,bt text null,ht_low text null,bt_low text null,data1 integer null,data2 integer null,data3 integer null,data4 text null,data5 text null,data6 text null,data7 text null,time integer not null,timem integer not nulltimem integer not null);";

    public DBHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SETTINGS);

        db.execSQL(CREATE_RECORDS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Removes the database file through the Context, using the same name the helper opens.
     */
    public boolean deleteDatabase(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }
}
