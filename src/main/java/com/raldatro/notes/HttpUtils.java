/*
 * Sends requests to the account server and runs the two-way note sync. storeNotes checks the
 * sign-in flag and the network, then on one background thread uploads marked and deleted notes
 * with call, downloads the account's notes, merges them into the database by creation time and
 * reports each stage through broadcast. Notes to upload and delete are kept in the store_notes_ids
 * and notes_r preference sets, which are cleared only after the server accepted the upload.
 */
package com.raldatro.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldatro.db.DataBaseAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network state and the notes' cloud sync with the account server. Outcomes reach the app as
 * "Async" broadcasts, like MarketAPI's.
 */
public class HttpUtils {

    /**
     * Base that every call query is appended to; StartApp assigns it at run time to point at its
     * stub server.
     */
    public static String server = "https://api.notes-account.example/v1/";

    /** The answer of the account server had this HTTP status instead of 200. */
    public static class StatusException extends IOException {
        public final int status;

        StatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /**
     * Returns false when the connectivity service or an active network is missing.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /** One request to the account server; post, when not null, is sent as the JSON body. */
    public static String call(String query, String post) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) new URL(server + query).openConnection();
        // Both timeouts are 20 seconds, so a stalled server raises an IOException instead of
        // blocking the sync thread.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);

        try {
            if (post != null) {
                // Enabling output makes HttpURLConnection send a POST; with post null the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(post.getBytes(StandardCharsets.UTF_8));
                }
            }

            // Any status other than 200, such as 404, becomes a StatusException carrying that code
            // so storeNotes can react to it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new StatusException(connection.getResponseCode());

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine drops line breaks, so the result is the body's lines joined end to end;
            // JSON parses the same either way.
            while ((line = reader.readLine()) != null)
                sb.append(line);

            return sb.toString();
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect();
        }
    }

    public static String encode(String value) {
        // Form encoding: a space becomes + and other reserved characters become %XX of their UTF-8
        // bytes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Sends the notes marked for upload and the deleted ones, then takes the account's notes:
     * a note newer on the server replaces the local one, a note removed there is removed here.
     */
    public static void storeNotes(final Context context, final SharedPreferences pref, final DataBaseAdapter db, final boolean toast) {

        // Nothing is sent and no broadcast is made while signed out or offline.
        if (!pref.getBoolean("auth_raldatro", false) || !isNetAvailable(context)) return;

        new Thread(new Runnable() {
            public void run() {

                String auth = "&token=" + encode(pref.getString("auth_token", "")) + "&idd=" + encode(pref.getString("idd", ""));

                try {
                    // Copies, because the sets returned by SharedPreferences must not be changed
                    // in place.
                    Set<String> sent = new HashSet<>(pref.getStringSet("store_notes_ids", new HashSet<String>()));
                    Set<String> removed = new HashSet<>(pref.getStringSet("notes_r", new HashSet<String>()));

                    if (!sent.isEmpty() || !removed.isEmpty()) {

                        JSONArray notes = new JSONArray();
                        for (String time : sent) {
                            // A marked time with no row left is skipped here but still cleared as
                            // sent below.
                            Cursor cursor = db.getRecordByTime(Long.valueOf(time));
                            if (cursor.moveToFirst()) {
                                JSONObject note = new JSONObject();
                                for (String column : new String[]{"ht", "bt", "data1", "data2", "data3", "data5", "data6", "time", "timem"})
                                    note.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                                notes.put(note);
                            }
                            cursor.close();
                        }

                        // If this throws, the code that clears the marks is not reached, so they
                        // are sent again on the next sync, and the download below is skipped too.
                        call("?cmd=store_notes" + auth, new JSONObject().put("notes", notes).put("removed", new JSONArray(removed)).toString());

                        // times marked while the upload ran stay marked
                        Set<String> leftIds = new HashSet<>(pref.getStringSet("store_notes_ids", new HashSet<String>()));
                        // Example: sent is {100, 200}; if 300 was marked during the upload, the
                        // set read again is {100, 200, 300} and {300} is stored.
                        leftIds.removeAll(sent);
                        Set<String> leftRemoved = new HashSet<>(pref.getStringSet("notes_r", new HashSet<String>()));
                        leftRemoved.removeAll(removed);
                        pref.edit().putStringSet("store_notes_ids", leftIds).putStringSet("notes_r", leftRemoved)
                                .putBoolean("sync_force", false).apply();

                        broadcast(context, "store_notes", toast, 0);
                    }

                    JSONObject account = new JSONObject(call("?cmd=get_notes" + auth, null));

                    JSONArray notes = account.getJSONArray("notes");
                    for (int i = 0; i < notes.length(); i++) {
                        JSONObject note = notes.getJSONObject(i);
                        long time = note.getLong("time");

                        Cursor cursor = db.getRecordByTime(time);
                        // Replaces only when the note is absent locally or its server timem is
                        // strictly greater: server 50 against local 40 replaces, 50 against 50
                        // keeps the local copy.
                        boolean newer = !cursor.moveToFirst() || note.getLong("timem") > cursor.getLong(cursor.getColumnIndexOrThrow("timem"));
                        cursor.close();

                        if (newer)
                            db.saveNoteByTime(time, note.getString("ht"), note.getString("bt"), note.optLong("data1"),
                                    note.getInt("data2"), note.optInt("data3"), note.optString("data5"), note.optString("data6"),
                                    note.getLong("timem"));
                    }

                    // Deletions from the server apply after the merge, so a note both listed and
                    // removed ends up deleted.
                    JSONArray removedOnServer = account.getJSONArray("removed");
                    for (int i = 0; i < removedOnServer.length(); i++)
                        db.deleteRecordByTime(removedOnServer.getLong(i));

                    // Set even when the server sent nothing new.
                    pref.edit().putBoolean("changes", true).apply();

                    broadcast(context, "get_notes", toast, 0);
                    broadcast(context, "refresh_listview", toast, 0);

                } catch (StatusException e) {
                    C.log("storeNotes " + e.getMessage());
                    // Only 404 and 500 produce a broadcast; any other status is just logged.
                    if (e.status == HttpURLConnection.HTTP_NOT_FOUND)
                        broadcast(context, "api_error", toast, HttpURLConnection.HTTP_NOT_FOUND);
                    else if (e.status == HttpURLConnection.HTTP_INTERNAL_ERROR)
                        broadcast(context, "error", toast, HttpURLConnection.HTTP_INTERNAL_ERROR);
                } catch (IOException | JSONException e) {
                    // Network and parse failures are only printed, with no broadcast.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void broadcast(Context context, String tag, boolean toast, int error) {
        Intent i = new Intent("Async");
        i.putExtra("tag", tag);
        i.putExtra("toast", toast);
        // 0 means no error in every call shown; the two error tags carry the HTTP status.
        i.putExtra("error", error);
        context.sendBroadcast(i);
    }
}
