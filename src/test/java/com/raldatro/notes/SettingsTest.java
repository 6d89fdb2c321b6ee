/*
 * Opens settings from the bottom navigation of the tabbed screen and exercises its preferences:
 * the sign-in switch, clear-all and password reset, font style and size, the notification sound
 * picker and two switches. The settings helper selects the tab, idles so the fragment transaction
 * runs, then looks up SettingsPrefFragment through StartApp.preferences. find is static so
 * StoreTest can reuse it. Preferences are clicked through the fragment and read back from the
 * default SharedPreferences.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldatro.auth.LoginRaldatro;
import com.raldatro.db.DataBaseAdapter;
import com.raldatro.store.StoreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTest {

    /**
     * The default shared preferences, the same store the settings screen writes to.
     */
    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Idling after selecting the tab lets the pending fragment transaction run before the lookup.
     */
    private SettingsPrefFragment settings() {
        launchTabs().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_settings);
        idle();
        return find(tabs.get());
    }

    static SettingsPrefFragment find(FragmentActivity activity) {
        return (SettingsPrefFragment) StartApp.preferences(activity);
    }

    /**
     * Clicks by key, then idles so any dialog, toast or started activity from the click is in
     * place.
     */
    private static void click(SettingsPrefFragment settings, String key) {
        settings.findPreference(key).performClick();
        idle();
    }

    @Test
    public void theSignInSwitchOpensTheSignInOrRefusesOfflineAndSaysWhenOff() {
        SettingsPrefFragment settings = settings();

        // With a network, the first click opens the sign-in activity.
        click(settings, "auth_raldatro");
        next(LoginRaldatro.class);

        // A second click shows the i5 message.
        click(settings, "auth_raldatro");
        assertEquals(text(R.string.i5), toast());

        // With no active network, the next click is refused with i1, and both the switch and the
        // stored value stay off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(settings, "auth_raldatro");
        assertEquals(text(R.string.i1), toast());
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("auth_raldatro")).isChecked());
        assertFalse(pref().getBoolean("auth_raldatro", true));
    }

    @Test
    public void clearAllIsRefusedWhileSignedInAndResetRemovesEveryPassword() {
        int id = note("Secret", "x", 8, 100, 100);
        new DataBaseAdapter(app).savePassword(id, "abcd");
        SettingsPrefFragment settings = settings();

        // While auth_raldatro is true, clear-all (pref3) is refused with i7 and the note remains.
        pref().edit().putBoolean("auth_raldatro", true).commit();
        click(settings, "pref3");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.i7), toast());
        assertTrue(new DataBaseAdapter(app).getRecord(id).moveToFirst());

        // reset_passwords empties the data6 column, shown here for the note saved with "abcd".
        click(settings, "reset_passwords");
        press(AlertDialog.BUTTON_POSITIVE);
        android.database.Cursor cursor = new DataBaseAdapter(app).getRecord(id);
        cursor.moveToFirst();
        assertEquals("", cursor.getString(cursor.getColumnIndexOrThrow("data6")));

        // Signed out, clear-all deletes the notes with the applied toast, so getRecord finds no
        // row.
        pref().edit().putBoolean("auth_raldatro", false).commit();
        click(settings, "pref3");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.applied), toast());
        assertFalse(new DataBaseAdapter(app).getRecord(id).moveToFirst());
    }

    @Test
    public void fontStyleAndSizeAreStoredAndUpgradeFontsOpenTheStore() {
        SettingsPrefFragment settings = settings();

        click(settings, "pref5");
        ListView fonts = dialog().findViewById(R.id.listView);
        // The list has one entry per name in Fonts.names. Picking position 7 stores
        // Fonts.paths.get(7) under pref5.
        assertEquals(Fonts.names.size(), fonts.getAdapter().getCount());
        fonts.performItemClick(null, 7, 7);
        assertEquals(Fonts.paths.get(7), pref().getString("pref5", ""));

        click(settings, "pref5");
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, 8, 8);
        assertEquals(text(R.string.font_locked), toast());
        next(StoreActivity.class);
        assertEquals(Fonts.paths.get(7), pref().getString("pref5", ""));

        click(settings, "fontsize");
        // The size list shows labels from fonts_t and stores the fonts_v value at the same index,
        // here 2 for both.
        assertEquals(app.getResources().getStringArray(R.array.fonts_t)[2], dialog().getListView().getAdapter().getItem(2));
        choose(2);
        assertEquals(app.getResources().getStringArray(R.array.fonts_v)[2], pref().getString("fontsize", ""));
    }

    @Test
    public void thePickedNotificationSoundIsStored() {
        SettingsPrefFragment settings = settings();

        click(settings, "notification_sound1");

        ShadowActivity activity = shadowOf((Activity) tabs.get());
        // The ringtone picker is started for a result, and receiveResult feeds back the reply.
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // A URI under EXTRA_RINGTONE_PICKED_URI is stored as its string form.
        Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/sound/3"));
        activity.receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertEquals("content://media/sound/3", pref().getString("notification_sound1", ""));

        click(settings, "notification_sound1");
        picker = activity.getNextStartedActivityForResult();
        // A result with no URI stores an empty string. The null default proves the key was
        // actually written.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("", pref().getString("notification_sound1", null));
    }

    @Test
    public void theSwitchesTheAppReadsAreThere() {
        SettingsPrefFragment settings = settings();

        // Both keys must exist as switch preferences on the screen.
        assertTrue(settings.findPreference("pref1") instanceof SwitchPreferenceCompat);
        assertTrue(settings.findPreference("trans_widget") instanceof SwitchPreferenceCompat);
    }

    @Test
    public void leavingTheSettingsTabTakesItsSettingsAlong() {
        settings();
        tabs.get().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_notelist);
        idle();

        // After switching to the note list, StartApp.preferences finds no settings fragment among
        // the remaining fragments.
        assertEquals(null, StartApp.preferences(tabs.get().getSupportFragmentManager().getFragments()));
    }

    @Test
    public void theEditorsSettingsItemOpensTheSameSettings() {
        // The editor's settings menu item opens the Settings activity, which hosts the same
        // fragment with auth_raldatro.
        shadowOf(launch(NoteActivity.class)).clickMenuItem(R.id.settings);

        Settings screen = next(Settings.class).get();
        assertNotNull(find(screen).findPreference("auth_raldatro"));
    }
}
