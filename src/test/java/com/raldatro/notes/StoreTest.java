/*
 * Covers the upgrade store and what the upgrade unlocks. The tests reach StoreActivity from a
 * locked colour and check its replies without billing, offline and with the upgrade already held.
 * They also check that startup does not grant the upgrade. The upgrade is the upgrade1 boolean in
 * the default preferences, and paid() sets it so locked colours and fonts can be shown to apply
 * without the store. IabResult and IabHelper are tested directly for turning a billing response
 * code into a message and a success or failure.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldatro.store.IabHelper;
import com.raldatro.store.IabResult;
import com.raldatro.store.StoreActivity;

import org.junit.Test;

public class StoreTest extends AppTest {

    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Only a test may hold the upgrade: no build, setting or class of the app grants it. */
    private void paid() {
        pref().edit().putBoolean("upgrade1", true).commit();
    }

    @Test
    public void withoutBillingSubscribingSaysSoAndTheCloseIconCloses() {
        NoteActivity editor = launch(NoteActivity.class);
        shadowOf(editor).clickMenuItem(R.id.colorPicker);
        ((GridView) dialog().findViewById(R.id.gridview)).performItemClick(null, 36, 0);
        StoreActivity store = next(StoreActivity.class).get();
        idle();

        // Without billing, subscribing shows i2 and upgrade1 stays false.
        store.findViewById(R.id.sub_btn).performClick();
        assertEquals(text(R.string.i2), toast());
        assertFalse(pref().getBoolean("upgrade1", false));

        // The close icon finishes the store activity.
        store.findViewById(R.id.closeStore).performClick();
        assertTrue(store.isFinishing());
    }

    @Test
    public void offlineTheStoreSaysSoAndCloses() {
        // With no active network, launching the store shows i1 and finishes it at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StoreActivity store = launch(StoreActivity.class);

        assertEquals(text(R.string.i1), toast());
        assertTrue(store.isFinishing());
    }

    @Test
    public void withTheUpgradeHeldTheStoreSaysSoAndCloses() {
        paid();
        // With upgrade1 already true, the store shows upgrade_success and finishes.
        StoreActivity store = launch(StoreActivity.class);

        assertEquals(text(R.string.upgrade_success), toast());
        assertTrue(store.isFinishing());
    }

    @Test
    public void theChecksOnStartLeaveTheUpgradeOff() {
        // Launching both the tabbed and main activities runs their startup checks, and neither may
        // set upgrade1.
        launchTabs();
        idle();
        assertFalse(pref().getBoolean("upgrade1", false));

        launch(MainActivity.class);
        idle();
        assertFalse(pref().getBoolean("upgrade1", false));
    }

    @Test
    public void aBillingResultDescribesItsResponse() {
        // A blank message becomes the response description alone. Any other message is followed by
        // " (response: description)".
        assertEquals(IabHelper.getResponseDesc(3), new IabResult(3, " ").getMessage());
        assertEquals("No service (response: " + IabHelper.getResponseDesc(3) + ")", new IabResult(3, "No service").getMessage());
        assertTrue(IabHelper.getResponseDesc(3).contains("Billing unavailable"));
        // The description for -1009 includes the code itself.
        assertTrue(IabHelper.getResponseDesc(-1009).contains("-1009"));
        // Code 0 is a success and 3 a failure, even with a null message.
        assertTrue(new IabResult(3, null).isFailure());
        assertTrue(new IabResult(0, null).isSuccess());
    }

    @Test
    public void withTheUpgradeLockedColoursAndFontsApply() {
        paid();
        NoteActivity editor = launch(NoteActivity.class);

        shadowOf(editor).clickMenuItem(R.id.colorPicker);
        ((GridView) dialog().findViewById(R.id.gridview)).performItemClick(null, 36, 0);
        // With the upgrade, colour 36 becomes the note text's background, equal to
        // C.backgroundColors[36].
        assertEquals((int) C.backgroundColors[36], ((ColorDrawable) ((EditText) editor.findViewById(R.id.noteText)).getBackground()).getColor());

        shadowOf(editor).clickMenuItem(R.id.fontNote);
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, 14, 0);
        assertEquals(text(R.string.applied), toast());

        launchTabs().<BottomNavigationView>findViewById(R.id.nav_view).setSelectedItemId(R.id.navigation_settings);
        idle();
        SettingsTest.find(tabs.get()).findPreference("pref5").performClick();
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, 8, 8);
        assertEquals(Fonts.paths.get(8), pref().getString("pref5", ""));
        assertEquals(null, started());
    }

    @Test
    public void typingDisableSubscriptionInTheSearchTurnsItOff() {
        paid();
        launchTabs();

        ((SearchView) tabs.get().findViewById(R.id.search)).setQuery("disable subscription", false);

        assertFalse(pref().getBoolean("upgrade1", true));
    }
}
