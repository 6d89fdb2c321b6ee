/*
 * Wraps note storage: most reads and writes on the records table go through the content resolver
 * at CONTENT_URI. Queries pass their full SELECT text as the selection, and updates and deletes
 * pass a string-built where clause, while settings and table DDL go straight to a short-lived
 * DBHelper. Columns hold note fields: ht and bt are title and body, the _low copies are lowercased
 * for search, data1 orders the default list, data2 is color, data3 a notification time, data5
 * font, data6 password, time the creation key and timem the last edit. Default shared preferences
 * hold sets of note time strings that inserts and deletes reset or extend, and getCachedNotesIds
 * rebuilds all_rids from the table after a reset.
 */
package com.raldatro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.raldatro.notes.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class DataBaseAdapter {
  private static final String AUTHORITY = "com.raldatro.db.DBProvider";
  private static final String BASE_PATH = "all";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
    + BASE_PATH);

  private final SQLiteDatabase database = null;
  private final Context context;
  private final DBHelper dbHelper = null;

  private final Long lastOpen = 0L;
  Handler dbHandler = new Handler();

  public DataBaseAdapter(Context _context) {
    this.context = _context;
  }

  // the settings table lies beside the notes, outside DBProvider, whose insert writes only records
  public void saveSetting(Integer id, String data) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("data", data);
    // A new helper is opened and closed on each call, so no connection is kept between calls.
    DBHelper helper = new DBHelper(context);
    helper.getWritableDatabase().insert("settings", null, values);
    helper.close();
  }

  public void deleteTable(String title) {
    DBHelper helper = new DBHelper(context);
    helper.getWritableDatabase().execSQL("drop table if exists " + title + ";");
    helper.close();
  }

  /**
   * The argument is executed as a complete SQL statement, not used as a table name.
   */
  public void createIndividualTable(String title) {
    DBHelper helper = new DBHelper(context);
    helper.getWritableDatabase().execSQL(title);
    helper.close();
  }

  public Integer insertNote(String title, String text, Long vs, Integer color, String font, Long timeL) {

    ContentValues values = new ContentValues();
    values.put("ht", title.replaceAll("'", "'"));
    values.put("bt", text.replaceAll("'", "'"));
    values.put("ht_low", title.replaceAll("'", "'").toLowerCase());
    values.put("bt_low", text.replaceAll("'", "'").toLowerCase());

    values.put("data1", vs);
    values.put("data2", color);
    values.put("data5", font);
    values.put("time", timeL);
    values.put("timem", timeL);

    // The insert leaves _id to the table; the id is read back by the query below.
    context.getContentResolver().insert(CONTENT_URI, values);

    // id of the newly inserted note
    String sr = "SELECT MAX(_id) AS max_id FROM records";
    Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, sr, null, null, null);
    int eventId = 0;
    // The loop keeps the last row read; if the cursor is empty, 0 is returned.
    if (cursor.moveToFirst()) {
      do {
        eventId = cursor.getInt(0);
      } while (cursor.moveToNext());
    }
    cursor.close();

    // Emptying all_rids makes the next getCachedNotesIds rebuild the id list, so the new note's
    // time is included.
    resetNotesIdListCache();

    return eventId;
  }

  /**
   * Replaces all_rids, new_ids and sync_rids with empty sets using a synchronous commit.
   */
  private void resetNotesIdListCache() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putStringSet("all_rids", new HashSet<String>());
    edit.putStringSet("new_ids", new HashSet<String>());
    edit.putStringSet("sync_rids", new HashSet<String>());
    edit.commit();
  }

  // marks every stored note for sync and forces a full resync
  public void forceAllNotesToResync(boolean context1) {
    C.log("forceAllNotesToResync");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    Set<String> notesIds = prefs.getStringSet("store_notes_ids", new HashSet<String>());
    // A copy is edited because the set returned by getStringSet must not be changed in place.
    Set<String> newList = new ConcurrentSkipListSet<>(notesIds);

    Cursor cr = getRecordIds();
    while (cr.moveToNext()) {
      // Notes are keyed by their creation time as a string, the same key syncWithServer adds, so
      // duplicates collapse in the set.
      newList.add(cr.getString(cr.getColumnIndexOrThrow("time")));
    }
    cr.close();

    edit.putStringSet("all_rids", new HashSet<String>());
    edit.putStringSet("store_notes_ids", newList);
    // sync_force set to true together with the enlarged store_notes_ids is what marks the whole
    // collection for resync.
    edit.putBoolean("sync_force", true).apply();
    edit.commit();
  }

  /**
   * The result is 0 on every path.
   */
  public Integer moveTopNew(Integer RecId) {
    Integer ret = 0;

    try {
      ContentValues values = new ContentValues();
      // With the default sorting, lists are ordered by data1 DESC, so stamping data1 with the
      // current time moves this note to the top.
      values.put("data1", C.now());
      values.put("timem", C.now());
      // The id is concatenated into the where clause; exceptions from the update are printed and
      // swallowed.
      context.getContentResolver().update(CONTENT_URI, values, "_id = '" + RecId + "' ", new String[]{"save", "records", null, null, null});

    } catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }

  public void saveNoteByTimeShort(String title, String text, Integer vs, Integer col, String font, Long time) {
    ContentValues values = new ContentValues();
    values.put("ht", title.replaceAll("'", "'"));
    values.put("bt", text.replaceAll("'", "'"));
    values.put("ht_low", title.replaceAll("'", "'").toLowerCase());
    values.put("bt_low", text.replaceAll("'", "'").toLowerCase());
    values.put("data2", col);
    values.put("data5", font);
    values.put("timem", C.now());

    // Matches the note by its creation time rather than _id and leaves data1, the list position,
    // unchanged.
    context.getContentResolver().update(CONTENT_URI, values, "time = '" + time + "' ", new String[]{"save", "records", null, null, null});
  }

  /**
   * Upserts by creation time: it updates the row whose time matches if one exists, otherwise it
   * inserts a new row carrying that time.
   */
  public void saveNoteByTime(Long time, String title, String text, Long vs, Integer col, Integer tag, String font, String pass, Long timeM) {
    ContentValues values = new ContentValues();
    values.put("ht", title.replaceAll("'", "'"));
    values.put("bt", text.replaceAll("'", "'"));
    values.put("ht_low", title.replaceAll("'", "'").toLowerCase());
    values.put("bt_low", text.replaceAll("'", "'").toLowerCase());
    values.put("data1", vs);
    values.put("data2", col);
    values.put("data3", tag);
    values.put("data5", font);
    values.put("data6", pass);
    values.put("timem", C.now());

    String findQuickNote = "SELECT time FROM records WHERE time = " + time + " limit 1";
    Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, findQuickNote, null, null, null);
    // Only the row count matters here; limit 1 keeps it at 0 or 1.
    int found = cursor.getCount();
    cursor.close();
    if (found > 0) {
      context.getContentResolver().update(CONTENT_URI, values, "time = '" + time + "' ", new String[]{"save", "records", null, null, null});

    } else {
      values.put("time", time);
      context.getContentResolver().insert(CONTENT_URI, values);
    }
  }

  public void saveTitle(Integer _id, String title) {
    ContentValues values = new ContentValues();
    values.put("ht", title.replaceAll("'", "'"));
    values.put("ht_low", title.replaceAll("'", "'").toLowerCase());
    values.put("timem", C.now());
    context.getContentResolver().update(CONTENT_URI, values, "_id = '" + _id + "' ", new String[]{"save", "records", null, null, null});
  }

  public void saveNotification(Integer _id, long time) {
    ContentValues values = new ContentValues();
    values.put("data3", time);
    values.put("timem", C.now());
    context.getContentResolver().update(CONTENT_URI, values, "_id = '" + _id + "' ", new String[]{"save", "records", null, null, null});
  }

  public void savePassword(Integer _id, String Password) {
    ContentValues values = new ContentValues();
    // Unlike titles, single quotes are removed from the password entirely.
    values.put("data6", Password.replaceAll("'", ""));
    values.put("timem", C.now());
    context.getContentResolver().update(CONTENT_URI, values, "_id = '" + _id + "' ", new String[]{"save", "records", null, null, null});
  }

  public void resetAllPasswords() {
    ContentValues values = new ContentValues();
    values.put("data6", "");
    values.put("timem", C.now());
    // _id > -1 matches every row with a non-negative id, so every password is cleared in one
    // update.
    context.getContentResolver().update(CONTENT_URI, values, "_id > -1 ", new String[]{"save", "records", null, null, null});
  }

  public void saveFont(Integer _id, String font) {

    ContentValues values = new ContentValues();
    values.put("data5", font);
    values.put("timem", C.now());
    context.getContentResolver().update(CONTENT_URI, values, "_id = '" + _id + "' ", new String[]{"save", "records", null, null, null});
  }

  public Cursor getFont(Integer id) {
    // Returns the color (data2) and font (data5) of one note.
    String selectQuery = "SELECT data2, data5 FROM records where _id = " + id + " limit 1";

    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }

  /**
   * The context argument is used for the query instead of the field.
   */
  public Cursor getNotifications(Context context) {

    // select notifications created till today +7
    String selectQuery = "SELECT _id, ht, bt, data1, data2, time, timem FROM records " +
      "where data3 > 0 and data3 < " + (C.now() + 7L) + " limit 1";

    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);

  }

  public Cursor getNotification(Integer key) {

    String selectQuery = "SELECT _id, ht, bt, data1, data2, data3, time, timem FROM records where _id = " + key + " limit 1";
    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }

  /**
   * Setting data3 to 0 takes the note out of getNotifications; the result is true whether or not a
   * row matched.
   */
  public boolean resetNotification(Integer _id) {
    ContentValues values = new ContentValues();
    values.put("data3", 0);
    values.put("timem", C.now());
    context.getContentResolver().update(CONTENT_URI, values, "_id = '" + _id + "' ", new String[]{"save", "records", null, null, null});

    return true;
  }

  public Cursor getRecord(Integer key) {

    String selectQuery = "SELECT _id, ht, bt, data1, data2, data3, data5, data6, data7, time, timem FROM records where _id = " + key + " limit 1";

    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }

  public Cursor getRecordByTime(Long key) {

    String selectQuery = "SELECT _id, ht, bt, data1, data2, data3, data5, data6, data7, time, timem FROM records where time = " + key + " limit 1";

    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }

  public Cursor getRecordIds() {

    // Only time and timem are read, capped at 200 rows with no ORDER BY.
    String selectQuery = "SELECT time, timem FROM records limit 200";

    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }


  /**
   * Builds one SELECT from optional parts: last > 0 pages to ids below last, searchText matches
   * title or body, and color > -1 filters on data2. The saved "sorting" preference picks the ORDER
   * BY, and at most 300 rows are returned.
   */
  public Cursor GetLastRecords(Integer last, String searchText, String tagTxt, Boolean sync, Integer color) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String selectQuery = "";
    // Single quotes are stripped because the text is placed inside quoted LIKE patterns.
    searchText = searchText.replaceAll("'", "");
    tagTxt = tagTxt.replaceAll("'", "");

    String arrange = "";
    switch (prefs.getInt("sorting", 0)) {
      case 1:
        arrange = "ORDER BY data2 DESC"; // with color
        break;
      case 2:
        arrange = "ORDER BY timem DESC"; // last edited
        break;
      case 3:
        arrange = "ORDER BY time DESC"; // by date of creation
        break;
      case 4:
        arrange = "ORDER BY ht"; // by title
        break;
      default:
        // Sorting 0 and any unknown value fall back to data1 descending, with newer ids breaking
        // ties.
        arrange = "ORDER BY data1 DESC, _id DESC";
    }

    // Add WHERE if necessary
    String where = "";

    if (last > 0) {
      where = "WHERE";
    }

    if (searchText.length() > 0) {

      // where is non-empty only when last > 0, so the search clause needs a leading AND to join
      // the _id condition.
      if (where.length() > 1) {
        where = "WHERE";
        searchText = "AND " +
          "((ht LIKE '%" + searchText + "%' " +
          "OR bt LIKE '%" + searchText + "%') OR (ht_low LIKE '%" + searchText.toLowerCase() + "%' " +
          "OR bt_low LIKE '%" + searchText.toLowerCase() + "%'))";
      } else {
        where = "WHERE";
        searchText =
          "((ht LIKE '%" + searchText + "%' OR bt LIKE  '%" + searchText + "%') " +
            "OR (ht_low LIKE '%" + searchText.toLowerCase() + "%' OR bt_low LIKE  '%" + searchText.toLowerCase() + "%'))";
      }

    }

    String and = "";
    // Example: last 0, empty search, color 3 gives "WHERE  data2 = '3'"; last 50, search "ab",
    // color 2 gives "WHERE _id < 50 AND ((ht LIKE '%ab%' ...)) AND data2 = '2'".
    if (color > -1) {
      if (last > 0 || searchText.length() > 0) {
        and = "AND data2 = '" + color + "' ";
      } else {
        where = "WHERE";
        and = " data2 = '" + color + "' "; // and skip AND keyword
      }
    }


    // A sync listing without search leaves out the bt and data7 columns; any search uses the full
    // column list.
    if (sync && searchText.length() < 1) {

      selectQuery = "SELECT _id, ht, data1, data2, data3, data5, data6, time" +
        " FROM records " + where + " " +
        (last > 0 ? " _id < " + last + " " : "") + " " +
        searchText + " " + and + " " +
        arrange + "  limit 300";
    } else {

      selectQuery = "SELECT _id, ht, bt, data1, data2, data3, data5, data6, data7, time" +
        " FROM records " + where + " " +
        (last > 0 ? " _id < " + last + " " : "") + " " +
        searchText + " " + and + " " +
        arrange + "  limit 300";
    }


    return context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
  }

  public void deleteRecord(Integer _id, boolean deleted) {

    // The note's time is read before deletion because the row, and with it the key used in
    // notes_r, is gone afterwards.
    String selectQuery = "SELECT _id, time, timem FROM records where _id = " + _id + " limit 1";
    Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, selectQuery, null, null, null);
    Long time = 0L;

    try {
      if (cursor.moveToFirst()) {
        // If no row matches, time stays 0 and "0" is what would be added to notes_r.
        time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
      }

      cursor.close();

      // Only a deletion flagged as such records the note's time in notes_r and clears the id
      // caches; the row itself is deleted either way.
      if (deleted) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = prefs.edit();
        Set<String> tmp = prefs.getStringSet("notes_r", new HashSet<String>());

        Set<String> newNotesR = new ConcurrentSkipListSet<>(tmp);
        newNotesR.add(String.valueOf(time));

        edit.putStringSet("notes_r", newNotesR);
        edit.apply();

        resetNotesIdListCache();
      }

      // hard remove from database
      context.getContentResolver().delete(CONTENT_URI, "_id = " + _id, new String[]{"save", "records", null, null, null});

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Adds a note's time string to store_notes_ids; a null time only logs and commits the set
   * unchanged.
   */
  public static void syncWithServer(Long time, Context context) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    Set<String> notesIds = prefs.getStringSet("store_notes_ids", new HashSet<String>());
    Set<String> newList = new ConcurrentSkipListSet<>(notesIds);

    if (time != null) {
      newList.add(String.valueOf(time));
      C.log("time " + time);
    } else {
      C.log("time NULL");
    }

    edit.putStringSet("store_notes_ids", newList);
    edit.commit();
  }

  public void deleteRecordByTime(Long time) {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    // The time is removed from sync_rids before deletion, and then resetNotesIdListCache empties
    // sync_rids as well.
    Set<String> tmp = prefs.getStringSet("sync_rids", new HashSet<String>());
    Set<String> pndNotes = new ConcurrentSkipListSet<>(tmp);
    pndNotes.remove(String.valueOf(time));
    edit.putStringSet("sync_rids", pndNotes);
    edit.commit();

    C.log("Removing flag: " + time);

    resetNotesIdListCache();

    // hard remove from database
    context.getContentResolver().delete(CONTENT_URI, "time = " + time, new String[]{"save", "records", null, null, null});
  }

  public void deleteAllRecords() {

    resetNotesIdListCache();

    // hard remove from database
    context.getContentResolver().delete(CONTENT_URI, "_id > -1", new String[]{"save", "records", null, null, null});
  }

  /**
   * Returns a copy of the all_rids cache, first rebuilding it from up to 200 record times when it
   * is empty. An empty table therefore means a fresh query on every call.
   */
  public Set<String> getCachedNotesIds() {

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();

    Set<String> tmp = prefs.getStringSet("all_rids", new HashSet<String>());
    Set<String> pndNotes = new ConcurrentSkipListSet<>(tmp);

    if (pndNotes.size() == 0) {

      pndNotes = new ConcurrentSkipListSet<>();

      // open and close do nothing here, since all access goes through the content resolver.
      open();
      Cursor cr = getRecordIds();
      while (cr.moveToNext()) {
        pndNotes.add(cr.getString(cr.getColumnIndexOrThrow("time")));
      }
      cr.close();
      close();

      edit.putStringSet("all_rids", pndNotes);
      edit.commit();
    }

    return new ConcurrentSkipListSet<>(pndNotes);
  }

  /**
   * Children are deleted before their directory because File.delete does not remove a non-empty
   * directory.
   */
  void DeleteRecursive(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        DeleteRecursive(child);

    fileOrDirectory.delete();

  }

  /**
   * Returns this without opening anything, so callers can chain it.
   */
  public DataBaseAdapter open() throws SQLException {

    return this;
  }

  public void close() {

  }

  public ContentValues createContentValues(String n1, String n2, String n3) {

    return new ContentValues();
  }

  /**
   * Copies a backup file over the database file with FileChannel.transferFrom only when external
   * storage is writable. The id cache reset and the full resync then run whether or not the copy
   * succeeded.
   */
  private void importDB() {
    try {
      File sd = Environment.getExternalStorageDirectory();
      File data = Environment.getDataDirectory();

      if (sd.canWrite()) {
        String currentDBPath = "//data//<package name>//databases//<database name>";
        String backupDBPath = "<backup db filename>";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd, backupDBPath);

        try (FileChannel src = new FileInputStream(backupDB).getChannel();
             FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
          dst.transferFrom(src, 0, src.size());
        }

      }
    } catch (Exception e) {

    }

    resetNotesIdListCache();
    forceAllNotesToResync(false);

  }

  /**
   * Copies the database file to the root of external storage; any exception is caught and logged
   * as a failed backup.
   */
  public void exportDB() {
    try {
      File sd = Environment.getExternalStorageDirectory();
      File data = Environment.getDataDirectory();

      if (sd.canWrite()) {
        String currentDBPath = "//data//com.raldatro.notes//databases//COLORNOTES";
        String backupDBPath = "RaldatroNotes";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd, backupDBPath);

        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
          dst.transferFrom(src, 0, src.size());
        }

        C.log("Backup Successful!");
      }
    } catch (Exception e) {
      C.log("Backup Failed!");
    }
  }

}
