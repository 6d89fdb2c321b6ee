/*
 * Copies the app's SQLite database file between its private databases folder and a folder on
 * external storage. exportDb writes a copy into DATABASE_DIRECTORY after deleting older backups
 * that have numeric names, found by a recursive walk in getListFiles. restoreDb overwrites the
 * live database with a chosen file, then empties three cached ID sets and queues every record's
 * time value for sync in the default SharedPreferences. Both return false when external storage is
 * not mounted or the copy throws IOException.
 */
package com.raldatro.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.raldatro.notes.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBExportImport {
    public  static final String PACKAGE_NAME = "com.raldatro.notes";
    public  static final String TAG = "com.raldatro.db.DBExportImport";
    public  static File DATABASE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "RaldatroNotes");
    public  static final File DATA_DIRECTORY_DATABASE = new File(Environment.getDataDirectory() +
            "/data/" + PACKAGE_NAME + "/databases/" + DBHelper.DATABASE_NAME);
    public  static final File DATA_DIRECTORY_DATABASE_F = new File(Environment.getDataDirectory() +
            "/data/" + PACKAGE_NAME + "/databases/");

    public boolean exportDb(String fileName, Boolean addPref) {

        if (!SdIsPresent()) return false;

        File from = DATA_DIRECTORY_DATABASE;

        // An empty name becomes whole epoch seconds (milliseconds divided by 1000) plus ".db",
        // which is the numeric form the cleanup below recognises; a non-empty name gets ".db"
        // appended only when addPref is true.
        if(fileName.equals("")) fileName = System.currentTimeMillis()/1000 + ".db";
        else {
            if (addPref) fileName = fileName + ".db";
        }

        File exportDir = DATABASE_DIRECTORY;
        if (!exportDir.exists()) { exportDir.mkdirs(); C.log("exportDir created"); }
        else C.log("exportDir exists");

        // The target is created only after the cleanup, so the new backup is not in the list being
        // pruned.
        File to = new File(exportDir, fileName);

        // clean up existing old files
        List<File> files = getListFiles(DATABASE_DIRECTORY);
        for (int i = 0; i < files.size(); i++) {
            String path = String.valueOf(files.get(i));
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Every listed file ends in ".db", so lastIndexOf('.') always finds a dot;
            // "/RaldatroNotes/1234567.db" gives "1234567".
            String fileNameWithoutExtn = name.substring(0, name.lastIndexOf('.'));

            // Only all-digit names of more than two characters are treated as timestamps, so a
            // name like "notes.db" is never deleted, but a user-chosen numeric name is.
            if (fileNameWithoutExtn.matches("[0-9]+")) {

                if (fileNameWithoutExtn.length() > 2) {//time length
                    // A file is deleted when its number is below the current epoch seconds minus
                    // C.autoCleanup.
                    if (Long.valueOf(fileNameWithoutExtn) < (System.currentTimeMillis() / 1000) - C.autoCleanup) {
                        C.log("CLEANUP:" + path);
                        files.get(i).delete();
                    }
                }
            }
        }

        try {
            // createNewFile just returns false if the file exists; the stream in copyFile
            // truncates it either way, so an existing backup is overwritten.
            to.createNewFile();
            copyFile(from, to);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns every ".db" file in dir and all its subdirectories; a missing or unlistable dir
     * makes listFiles return null, giving an empty list.
     */
    private List<File> getListFiles(File dir) {
        List<File> dbFiles = new ArrayList<>();

        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory())
                    dbFiles.addAll(getListFiles(file));
                else {
                    if (file.getName().endsWith(".db"))
                        dbFiles.add(file);
                }
            }
        }
        return dbFiles;
    }

    public static boolean restoreDb(String from, Context ctx) {

        if (!SdIsPresent()) return false;

        File to = DATA_DIRECTORY_DATABASE;

        // from is a full file path; nothing is touched if it does not exist.
        File from_f = new File(from);

        if (!from_f.exists()) return false;

        try {
            to.createNewFile();
            copyFile(from_f, to);
            // Both steps run after the copy, so the IDs gathered by forceAllNotesToResync come
            // from the restored data.
            resetNotesIdListCache(ctx);
            forceAllNotesToResync(ctx);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Empty the cached lists of note IDs
     *
     * @param ctx
     */
    public static void resetNotesIdListCache(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putStringSet("all_rids", new HashSet()).apply();
        prefs.edit().putStringSet("new_ids", new HashSet()).apply();
        prefs.edit().putStringSet("sync_rids", new HashSet()).apply();
    }

    /**
     * Mark all notes to be synced to cloud
     *
     * @param ctx
     */
    public static void forceAllNotesToResync(Context ctx) {
        C.log("forceAllNotesToResync");

        // mark all local notes to be synced with the cloud
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The set from getStringSet is copied before adding to it, because SharedPreferences
        // requires that returned set to be left unmodified.
        Set<String> ids = new HashSet<String>(prefs.getStringSet("store_notes_ids", new HashSet<String>()));

        // Open DB to read all note ids
        DataBaseAdapter DBAdapter = new DataBaseAdapter(ctx);
        DBAdapter.open();
        Cursor c = DBAdapter.getRecordIds();
        while (c.moveToNext()) {
            // The time column serves as the note ID; the set drops duplicates of IDs already
            // pending.
            ids.add(c.getString(c.getColumnIndexOrThrow("time")));
        }
        c.close();

        // store list of ids to sync into preferences
        DBAdapter.close();
        prefs.edit().putStringSet("store_notes_ids", ids).apply();

        // force synchronizer to run synchronization
        prefs.edit().putBoolean("sync_force", true).apply();
    }

    /**
     * Opening dst with FileOutputStream truncates it; closing each channel also closes the stream
     * it came from.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public static boolean SdIsPresent() {
        // A read-only mount reports a different state, so it counts as not present.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
