/*
 * Exercises sync between the app and the server: sign-in and sign-out, uploading marked notes and
 * removals, pulling the account's notes, and choosing between copies by modification time. It also
 * covers errors and unreachable servers. Pending changes are two string sets in the default
 * preferences: store_notes_ids holds the times of notes to send and notes_r holds removals. Tests
 * wait for these sets to drain to know an upload finished. The account and upload helpers call the
 * server through HttpUtils.call as another device would, and waitFor is used wherever a result
 * arrives asynchronously.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raldatro.auth.LoginRaldatro;
import com.raldatro.db.DataBaseAdapter;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

public class SyncTest extends AppTest {

    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Sets the device id idd used at sign-in and launches LoginRaldatro. It waits for a non-empty
     * auth_token and returns it for the server helpers.
     */
    private String signIn() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idd", "DEVICEAB1234").commit();
        launch(LoginRaldatro.class);
        waitFor(() -> !pref().getString("auth_token", "").isEmpty());
        return pref().getString("auth_token", "");
    }

    /** The account's notes and removed times on the server, as another device sees them. */
    private JSONObject account(String token) throws Exception {
        return new JSONObject(HttpUtils.call("?cmd=get_notes&token=" + token, null));
    }

    private void upload(String token, String notes, String removed) throws Exception {
        // Sends notes and removals as two JSON arrays in one store_notes body. Callers pass
        // comma-separated note objects and quoted times, or empty strings.
        HttpUtils.call("?cmd=store_notes&token=" + token, "{\"notes\":[" + notes + "],\"removed\":[" + removed + "]}");
    }

    private void pullToRefresh() throws Exception {
        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh, as a pull
        // gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tabs.get().findViewById(R.id.swipeLayout))).onRefresh();
    }

    private String title(long time) {
        Cursor cursor = new DataBaseAdapter(app).getRecordByTime(time);
        // Looks a note up by its time and returns its ht column (the title), or null when no note
        // has that time.
        String title = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("ht")) : null;
        cursor.close();
        return title;
    }

    @Test
    public void signingInShowsTheAccountAndMarksEveryNoteSigningOutEndsIt() throws Exception {
        note("One", "x", 8, 100, 100);
        note("Two", "x", 8, 200, 200);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idd", "DEVICEAB1234").commit();
        ActivityController<LoginRaldatro> login = Robolectric.buildActivity(LoginRaldatro.class).setup();
        waitFor(() -> pref().getBoolean("auth_raldatro", false));

        // The shown name is "Notes user" followed by the first eight characters of the idd
        // DEVICEAB1234.
        assertEquals("Notes user DEVICEAB", ((TextView) login.get().findViewById(R.id.name)).getText().toString());
        // Signing in marks every existing note for upload by its time: 100 and 200.
        assertEquals(new HashSet<>(Arrays.asList("100", "200")), pref().getStringSet("store_notes_ids", null));

        // Signing out turns sync off, empties the token and closes the screen.
        login.get().findViewById(R.id.signout).performClick();
        assertFalse(pref().getBoolean("auth_raldatro", true));
        assertEquals("", pref().getString("auth_token", null));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void aFailedSignInSaysSoAndLeavesSyncOff() throws Exception {
        // Port 1 on the loopback address takes no connection, so sign-in fails with i1, closes,
        // and leaves sync off.
        HttpUtils.server = "http://127.0.0.1:1/";
        LoginRaldatro login = launch(LoginRaldatro.class);
        waitFor(login::isFinishing);

        assertEquals(text(R.string.i1), toast());
        assertFalse(pref().getBoolean("auth_raldatro", true));
    }

    @Test
    public void pullToRefreshAsksToSignInFirst() throws Exception {
        launchTabs();
        // When not signed in, a pull only shows the signin message.
        pullToRefresh();
        assertEquals(text(R.string.signin), toast());
    }

    @Test
    public void aChangeInTheListGoesUpAndTheAccountsNotesComeDown() throws Exception {
        note("Plan", "x", 8, 100, 100);
        String token = signIn();
        launchTabs();

        row(list(), 0, true);
        choose(3);
        edit(dialog().getWindow().getDecorView()).setText("Trip");
        press(AlertDialog.BUTTON_POSITIVE);
        // Renaming marks the note. Once the mark set drains, the server's copy carries the new
        // title.
        waitFor(() -> pref().getStringSet("store_notes_ids", null).isEmpty());
        assertEquals("Trip", account(token).getJSONArray("notes").getJSONObject(0).getString("ht"));

        // Another device uploads a note at time 500. A pull brings it down with the i3 message.
        upload(token, "{\"time\":500,\"timem\":500,\"ht\":\"From the web\",\"bt\":\"hi\",\"data1\":500,\"data2\":3}", "");
        pullToRefresh();
        waitFor(() -> titles().contains("From the web"));
        assertEquals(text(R.string.i3), toast());
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        note("Gone here", "x", 8, 100, 100);
        note("Gone there", "x", 8, 200, 200);
        String token = signIn();
        launchTabs();

        // Row 1 here is "Gone here" (time 100), as the server's removed list then shows.
        row(list(), 1, true);
        choose(4);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> pref().getStringSet("notes_r", null).isEmpty());
        assertEquals("100", account(token).getJSONArray("removed").getString(0));

        // A removal of 200 from the other device deletes the local note on the next pull.
        upload(token, "", "\"200\"");
        pullToRefresh();
        waitFor(() -> titles().isEmpty());
        assertEquals(null, title(200));
    }

    @Test
    public void onlyMarkedNotesAreSentAndTheNewerCopyWins() throws Exception {
        String token = signIn();
        DataBaseAdapter db = new DataBaseAdapter(app);
        note("Marked", "x", 8, 100, 100);
        note("Unmarked", "x", 8, 200, 200);
        note("Local newer", "x", 8, 300, 300);
        // Only 100 is marked. sync_force starts true, and the sync must clear it.
        pref().edit().putStringSet("store_notes_ids", new HashSet<>(Arrays.asList("100"))).putBoolean("sync_force", true).commit();
        // The server's copy of 300 has timem 1, older than the local 300. Note 400 has timem now +
        // 100 and exists only on the server.
        upload(token, "{\"time\":300,\"timem\":1,\"ht\":\"Server older\",\"bt\":\"x\",\"data1\":1,\"data2\":1},"
                + "{\"time\":400,\"timem\":" + (C.now() + 100) + ",\"ht\":\"Server new\",\"bt\":\"x\",\"data1\":1,\"data2\":1}", "");

        HttpUtils.storeNotes(app, pref(), db, false);
        waitFor(() -> title(400) != null);

        Set<String> sent = new HashSet<>();
        for (int i = 0; i < account(token).getJSONArray("notes").length(); i++)
            sent.add(account(token).getJSONArray("notes").getJSONObject(i).getString("ht"));
        // Marked is sent, while Unmarked and Local newer are not. So the server still holds
        // "Server older" for 300 next to the two others.
        assertEquals(new HashSet<>(Arrays.asList("Marked", "Server older", "Server new")), sent);
        assertTrue(pref().getStringSet("store_notes_ids", null).isEmpty());
        assertFalse(pref().getBoolean("sync_force", true));
        // Locally, 300 keeps its newer local copy while 400 comes down from the server.
        assertEquals("Local newer", title(300));
        assertEquals("Server new", title(400));
    }

    @Test
    public void aNoteSavedByItsTimeLeavesNoCursorOpen() {
        assertEquals(null, title(500));
        // Counts CloseGuard errors first, so a cursor left open by saveNoteByTime would raise the
        // count.
        int open = ShadowCloseGuard.getErrors().size();
        new DataBaseAdapter(app).saveNoteByTime(500L, "Came down", "x", 1L, 1, 0, "", "", 1L);
        assertEquals(open, ShadowCloseGuard.getErrors().size());
        assertEquals("Came down", title(500));
    }

    @Test
    public void aServerErrorSaysSoAndAnUnknownTokenSignsOut() throws Exception {
        signIn();
        launchTabs();
        // Port 0 picks a free loopback port. Every request gets status 500 with no body (length
        // -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Keeps the current server URL so it can be restored once the failing server stops.
        String stubUrl = HttpUtils.server;
        HttpUtils.server = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";

        // A 500 reply during sync shows i1_1.
        HttpUtils.storeNotes(app, pref(), new DataBaseAdapter(app), true);
        waitFor(() -> text(R.string.i1_1).equals(toast()));
        failing.stop(0);

        HttpUtils.server = stubUrl;
        // Against the restored server, an unknown token turns sync off and opens LoginRaldatro.
        pref().edit().putString("auth_token", "no-such-token").commit();
        HttpUtils.storeNotes(app, pref(), new DataBaseAdapter(app), false);
        waitFor(() -> !pref().getBoolean("auth_raldatro", true));
        next(LoginRaldatro.class);
    }
}
