/*
 * Hosts the bottom-navigation screens and reacts to app broadcasts while in the foreground.
 * onCreate makes sure a device id exists in preferences, verifies the subscription, wires the
 * bottom bar to the navigation controller and asks MarketAPI to check tags. Each onResume
 * registers the receiver and may jump to the note list when the "changes" flag is set, open
 * NoteActivity once when mNotificationManager is set, and show the filter hint. The receiver runs
 * only between onResume and onPause, and uses its "tag" extra to choose a screen, a toast or a
 * sign-out. It shares preference keys with SettingsPrefFragment, including "changes" and the three
 * login keys.
 */
package com.raldatro.notes;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldatro.auth.LoginRaldatro;
import com.raldatro.store.StoreActivity;

import java.net.HttpURLConnection;
import java.util.Random;

public class TabbedActivity extends AppCompatActivity {

    SharedPreferences pref;
    Context context = this;
    /**
     * These are static, so their values live for the whole process and are shared by every
     * instance of this activity.
     */
    public static Integer lastScroll = 0;
    public static Integer lastPosition = 0;
    public static Integer fontsize;
    /**
     * Filled in onCreate and used when the receiver is registered in onResume.
     */
    IntentFilter filter = new IntentFilter();
    Handler focusHandler = new Handler();
    boolean refreshFrontend = false;
    public static NotificationManager mNotificationManager;
    NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // "Async" carries the app's tagged broadcasts; the connectivity action delivers network
        // changes to the same receiver.
        filter.addAction("Async");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs before anything else in onCreate that might read "idd", so the id already exists by
        // then.
        checkDevID();

        // check subscription
        StoreActivity.verifySubscription(context, pref);

        setContentView(R.layout.activity_tabbed);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
         NavigationUI.setupWithNavController(navView, navController);

         C.log("onCreate");

         new MarketAPI(context, pref).checkTags(false);

    }

    @Override
    protected void onResume() {

        refreshFrontend = false;

        super.onResume();

        // Registered in onResume and removed in onPause, so the receiver only navigates while the
        // activity is in the foreground; RECEIVER_NOT_EXPORTED stops other apps from sending to
        // it.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        // The default is true, so a first run with no stored flag also navigates to the note list.
        // The note list clears the flag when it reloads its notes.
        if (pref.getBoolean("changes", true)) {
            navController.navigate(R.id.navigation_notelist);
        }

        // The manager is cleared after use, so NoteActivity is opened once per non-null value
        // rather than on every resume.
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mNotificationManager = null;

            pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = pref.edit();
            prefsEditor.putBoolean("repeat", true);
            prefsEditor.apply();

            // starting activity
            Intent i = new Intent(getApplicationContext(), NoteActivity.class);
            startActivity(i);
        }

        // -1 is the default meaning no colour filter; any stored colour shows the noteHint label.
        if (pref.getInt("filtered_color", -1) != -1) {
            TextView tv = findViewById(R.id.noteHint);
            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught so onPause never crashes, and its stack trace is printed only when the message
        // matches.
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            if (ex.getMessage().contains("Receiver not registered")) {
                ex.printStackTrace();
            }
        }
    }

    // generate random device id
    private void checkDevID() {

        // check for device id
        if (pref.getString("idd", "").equals("")) {
            // Eight random letters followed by the current time in milliseconds, for example
            // "KFJDQAXP" plus a 13-digit time, giving 21 characters; it is written only while
            // "idd" is empty.
            String inst_id = getSaltString(8);
            inst_id = inst_id + String.valueOf(System.currentTimeMillis());
            pref.edit().putString("idd", inst_id).apply();
        }
    }

    protected String getSaltString(int len) {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < len) { // length of the random string.
            // nextFloat is in [0, 1), so multiplying by 26 and truncating gives an index from 0 to
            // 25 and never runs past the last letter.
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    public void callTagsView(View view) {

        // Only records "tags" under market_view; nothing else happens here.
        pref.edit().putString("market_view", "tags").apply();

        C.log("callTagsView");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            C.log("BroadcastReceiver");

            Bundle extras = intent.getExtras();

            try {

                // With no extras, extras is null and this call throws NullPointerException, which
                // the catch below swallows, so such intents are ignored.
                if(extras.containsKey("tag")) {

                    if(extras.getString("tag") != null) {

                        if(extras.getString("tag").equals("get_listings")){
                            C.log("TabbedActivity get_listings");
                            navController.navigate(R.id.navigation_market);
                        } else if(extras.getString("tag").equals("refresh_listview")){
                            C.log("refresh_listview received");
                            navController.navigate(R.id.navigation_notelist);
                        } else if(extras.getString("tag").equals("error")) {
                            C.log("error");
                            // A toast is shown only when "toast" is true and the reported error is
                            // HTTP 500.
                            if(extras.containsKey("toast"))
                                if(extras.getBoolean("toast"))
                                    if (extras.getInt("error") == HttpURLConnection.HTTP_INTERNAL_ERROR)
                                        Toast.makeText(context, getResources().getString(R.string.i1_1), Toast.LENGTH_LONG).show();

                        } else if(extras.getString("tag").equals("store_notes")) {
                            C.log("store_notes");
                            if(extras.containsKey("toast"))
                                if(extras.getBoolean("toast"))
                                    Toast.makeText(context, getResources().getString(R.string.i3), Toast.LENGTH_LONG).show();

                        } else if(extras.getString("tag").equals("get_notes")) {
                            C.log("get_notes");
                            if(extras.containsKey("toast"))
                                if(extras.getBoolean("toast"))
                                    Toast.makeText(context, getResources().getString(R.string.i3), Toast.LENGTH_LONG).show();

                        } else if(extras.getString("tag").equals("api_error")) {
                            C.log("API Error");

                            // A 404 from the API signs the user out by resetting the same three
                            // keys as the offline path in SettingsPrefFragment, then opens the
                            // login screen.
                            if(extras.getInt("error") == HttpURLConnection.HTTP_NOT_FOUND) {
                                pref.edit().putBoolean("auth_raldatro", false).apply();
                                pref.edit().putBoolean("auth_fb", false).apply();
                                pref.edit().putString("auth_token", "").apply();

                                startActivity(new Intent(context, LoginRaldatro.class));
                            }
                        }
                    }

                } else if (intent.getExtras() != null) {

                    // Intents without a "tag" are treated as connectivity changes, and this branch
                    // only logs them.
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        C.log("Network " + ni.getTypeName() + " connected");
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        C.log("There's no network connectivity");
                    }
                }

            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    };

}
