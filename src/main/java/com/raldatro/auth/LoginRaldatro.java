/*
 * Shows the signed-in account name and, when no session is stored, signs in on a background thread
 * with the device id from preferences; the server's JSON answer supplies the token and name saved
 * under the auth_ keys. Both results and failures return to the UI thread before views, toasts or
 * the screen are touched, and a failure closes the screen.
 */
package com.raldatro.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.C;
import com.raldatro.notes.HttpUtils;
import com.raldatro.notes.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account screen. Opened while signed out, it signs this device in at the account server with
 * its id ("idd") and marks every note for upload; its sign-out button ends the session.
 */
public class LoginRaldatro extends Activity {

    SharedPreferences pref;
    TextView name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        name = findViewById(R.id.name);
        // Empty until a sign-in has stored a name, so a fresh screen shows blank text while the
        // request runs.
        name.setText(pref.getString("auth_name", ""));

        findViewById(R.id.signout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sign-out clears both sign-in flags, the token and the name together, so the
                // check below starts a new sign-in on the next visit.
                pref.edit().putBoolean("auth_raldatro", false).putBoolean("auth_fb", false)
                        .putString("auth_token", "").putString("auth_name", "").apply();
                finish();
            }
        });

        // Signs in when either the flag is off or the token is empty; a session that has both is
        // kept as it is.
        if (!pref.getBoolean("auth_raldatro", false) || pref.getString("auth_token", "").isEmpty())
            signIn();
    }

    private void signIn() {

        final String query = "?cmd=signin&idd=" + HttpUtils.encode(pref.getString("idd", ""));

        // The request runs off the main thread, and every view or Toast change is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final JSONObject account = new JSONObject(HttpUtils.call(query, null));

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                pref.edit().putBoolean("auth_raldatro", true).putBoolean("auth_fb", false)
                                        .putString("auth_token", account.getString("token"))
                                        .putString("auth_name", account.getString("name")).apply();
                                name.setText(account.getString("name"));

                                // Reached only when both token and name parsed; a JSONException in
                                // either skips this and goes to failed instead.
                                new DataBaseAdapter(LoginRaldatro.this).forceAllNotesToResync(false);
                            } catch (JSONException e) {
                                failed(e);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            failed(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Clears only auth_raldatro, leaving any stored token and name, then shows the i1 message and
     * closes the screen.
     */
    private void failed(Exception e) {
        C.log("sign-in failed: " + e);
        Toast.makeText(this, getResources().getString(R.string.i1), Toast.LENGTH_LONG).show();
        pref.edit().putBoolean("auth_raldatro", false).apply();
        finish();
    }
}
