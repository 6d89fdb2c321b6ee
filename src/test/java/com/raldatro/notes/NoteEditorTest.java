/*
 * Drives NoteActivity, the note editor: notes are seeded with the AppTest note helper and opened
 * through the currentNoteId preference, then edits, menu actions and lifecycle steps are checked
 * against the stored row, the version history kept in the default preferences, and the intents or
 * toasts they produce. The stored row's columns are read by name: bt holds the text, ht the title,
 * data2 the colour index and data5 the font path, as the assertions use them.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.store.StoreActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NoteEditorTest extends AppTest {

    /**
     * The activity is built with no extras, so which note it shows is set only by currentNoteId;
     * commit writes it synchronously before the activity is built.
     */
    private ActivityController<NoteActivity> open(int id) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentNoteId", id).commit();
        return Robolectric.buildActivity(NoteActivity.class).setup();
    }

    private static EditText text(NoteActivity editor) {
        return editor.findViewById(R.id.noteText);
    }

    /**
     * Asserts the row exists and returns the cursor positioned on it.
     */
    private Cursor stored(int id) {
        Cursor cursor = new DataBaseAdapter(app).getRecord(id);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    private String stored(int id, String column) {
        Cursor cursor = stored(id);
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    @Test
    public void newNoteIsEditedAtOnceTitledByItsFirstLineAndListedWithItsDate() {
        launchTabs().findViewById(R.id.newNoteView).performClick();
        ActivityController<NoteActivity> editor = next(NoteActivity.class);

        // A new note shows the edType hint; its title follows the first line with its first letter
        // capitalised, "shopping list" becoming "Shopping list".
        assertEquals(text(R.string.edType), ((TextView) editor.get().findViewById(R.id.noteHint)).getText().toString());
        text(editor.get()).setText("shopping list\nmilk");
        assertEquals("Shopping list", editor.get().getTitle().toString());
        // Destroying the editor stores the note, and returning to the tabs reloads the list with
        // its one row.
        editor.pause().stop().destroy();

        ListView list = backToTabs().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.noteHeader);
        assertEquals("Shopping list", row.getText().toString());
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.noteSubText);
        // The subtitle must hold a date, checked loosely as any run of four digits.
        assertTrue(date.getText().toString().matches(".*\\d{4}.*"));
    }

    @Test
    public void storedNoteOpensReadOnlyAndADoubleTapStartsEditing() throws Exception {
        int id = note("Plan", "old", 8, 1000, 1000);
        launchTabs();
        row(list(), 0, false);
        NoteActivity editor = next(NoteActivity.class).get();
        // A stored note opens with no key listener, so it cannot be typed into.
        assertNull(text(editor).getKeyListener());

        // Two taps 120 ms apart count as a double tap and restore the key listener.
        StartApp.tap(text(editor));
        Thread.sleep(120);
        StartApp.tap(text(editor));
        assertNotNull(text(editor).getKeyListener());
        text(editor).setText("new");
        editor.onBackPressed();

        assertEquals("new", stored(id, "bt"));
        // Leaving with back saves the text and adds one entry to the version history, a JSON array
        // under "1000", the value the note was seeded with as both time and order.
        assertEquals(1, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("1000", "")).length());
    }

    @Test
    public void aStoredNoteShowsWhenItWasChangedInTheDevicesZone() {
        int id = note("Plan", "old", 8, 1000, 1000);
        TimeZone zone = TimeZone.getDefault();
        // The zone is forced to GMT+2 and restored in finally so later tests keep the default
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            TextView changed = open(id).get().findViewById(R.id.noteHintBottom);
            // The stored time 1000 is in seconds, so the expected text formats 1000_000
            // milliseconds in the long date, short time style.
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(1000_000L)), changed.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void atMostTenVersionsAreKeptTheOldestDropped() throws Exception {
        int id = note("Plan", "v0", 8, 1000, 1000);
        // Twelve saves of v1 to v12 exceed the limit of ten, so v1 and v2 are dropped and v3 is
        // the oldest entry kept; each entry is an object whose first value is the text.
        for (int i = 1; i <= 12; i++) {
            ActivityController<NoteActivity> editor = open(id);
            text(editor.get()).setText("v" + i);
            editor.pause().stop().destroy();
        }

        JSONArray versions = new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("1000", ""));
        assertEquals(10, versions.length());
        assertEquals("v3", versions.getJSONObject(0).getString(versions.getJSONObject(0).keys().next()));
    }

    @Test
    public void revertRestoresAKeptVersionOrDeletesIt() {
        int id = note("Plan", "first", 8, 1000, 1000);
        for (String version : new String[]{"second", "third"}) {
            ActivityController<NoteActivity> editor = open(id);
            text(editor.get()).setText(version);
            editor.pause().stop().destroy();
        }
        NoteActivity editor = open(id).get();

        shadowOf(editor).clickMenuItem(R.id.revertNote);
        // Picker value 0 is the oldest kept version, "second"; the first positive press picks it,
        // the second confirms, and both the row and the open editor's text change.
        AlertDialog versions = dialog();
        ((NumberPicker) versions.findViewById(R.id.restore_picker)).setValue(0);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("second", stored(id, "bt"));
        assertEquals("second", text(editor).getText().toString());

        shadowOf(editor).clickMenuItem(R.id.revertNote);
        // The negative button deletes the selected version instead; after confirming, "second" is
        // gone from the history while "third" stays.
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.restoreRemoved), toast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("1000", "").contains("third"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("1000", "").contains("second"));
    }

    @Test
    public void tappingTheTitleRenamesTheNote() {
        int id = note("Plan", "text", 8, 1000, 1000);
        ActivityController<NoteActivity> editor = open(id);

        // The custom title view in the action bar opens a rename dialog whose field is the
        // activity's input; the new title is stored when the editor pauses.
        editor.get().getActionBar().getCustomView().findViewById(R.id.title).performClick();
        editor.get().input.setText("Trip");
        press(AlertDialog.BUTTON_POSITIVE);
        editor.pause();

        assertEquals("Trip", stored(id, "ht"));
    }

    @Test
    public void aFreeColourRecoloursTheNoteAndAnUpgradeColourOpensTheStore() {
        int id = note("Plan", "text", 8, 1000, 1000);
        ActivityController<NoteActivity> editor = open(id);

        shadowOf(editor.get()).clickMenuItem(R.id.colorPicker);
        GridView swatches = dialog().findViewById(R.id.gridview);
        // Swatch 12 is free and sets background and text colour from the same index of C's two
        // arrays; swatch 35 is locked, shows color_locked and opens the store.
        swatches.performItemClick(null, 12, 0);
        assertEquals((int) C.backgroundColors[12], ((ColorDrawable) text(editor.get()).getBackground()).getColor());
        assertEquals((int) C.textColors[12], text(editor.get()).getCurrentTextColor());

        shadowOf(editor.get()).clickMenuItem(R.id.colorPicker);
        ((GridView) dialog().findViewById(R.id.gridview)).performItemClick(null, 35, 0);
        assertEquals(text(R.string.color_locked), toast());
        next(StoreActivity.class);

        editor.pause();
        // Only the free pick reaches the row: data2 holds index 12 after pausing.
        assertEquals("12", stored(id, "data2"));
    }

    @Test
    public void aFreeFontIsAppliedAndStoredAndAnUpgradeFontOpensTheStore() {
        int id = note("Plan", "text", 8, 1000, 1000);
        NoteActivity editor = open(id).get();

        shadowOf(editor).clickMenuItem(R.id.fontNote);
        ListView fonts = dialog().findViewById(R.id.listView);
        // The font dialog lists one row per entry of Fonts.paths; row 3 is applied and stored at
        // once, with no pause needed.
        assertEquals(Fonts.paths.size(), fonts.getAdapter().getCount());
        fonts.performItemClick(null, 3, 0);
        assertEquals(text(R.string.applied), toast());
        assertEquals(Fonts.paths.get(3), stored(id, "data5"));
        // The bottom hint takes the background of colour index 8, the one the note was seeded
        // with.
        assertEquals((int) C.backgroundColors[8], ((ColorDrawable) editor.findViewById(R.id.noteHintBottom).getBackground()).getColor());

        shadowOf(editor).clickMenuItem(R.id.fontNote);
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, 14, 0);
        // Row 14 is locked: the font_locked toast and the store follow, and the stored font stays
        // at row 3's path.
        assertEquals(text(R.string.font_locked), toast());
        next(StoreActivity.class);
        assertEquals(Fonts.paths.get(3), stored(id, "data5"));
    }

    @Test
    public void shareSendsTheNotesText() {
        int id = note("Plan", "buy milk", 8, 1000, 1000);
        NoteActivity editor = open(id).get();

        shadowOf(editor).clickMenuItem(R.id.shareNote);

        // Sharing starts a chooser that wraps the send intent, whose EXTRA_TEXT is the note text.
        Intent chooser = started();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("buy milk", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksThenRemovesTheNote() {
        int id = note("Plan", "text", 8, 1000, 1000);
        ActivityController<NoteActivity> editor = open(id);

        shadowOf(editor.get()).clickMenuItem(R.id.deleteNote);
        press(AlertDialog.BUTTON_POSITIVE);
        editor.pause();

        // Confirming the delete finishes the editor and removes the row from the database.
        assertTrue(editor.get().isFinishing());
        assertFalse(new DataBaseAdapter(app).getRecord(id).moveToFirst());
    }

    @Test
    public void aSentTextFileOpensAsAnImportedNoteStoredWhenLeft() throws Exception {
        File file = File.createTempFile("note", ".txt");
        Files.writeString(file.toPath(), "line one\nline two");
        // A text file sent with ACTION_VIEW opens read-only under the edImported title; pausing
        // stores it as a new note and sets currentNoteId to its id.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");

        ActivityController<NoteActivity> editor = Robolectric.buildActivity(NoteActivity.class, view).setup();
        assertEquals(text(R.string.edImported), editor.get().getTitle().toString());
        assertNull(text(editor.get()).getKeyListener());
        editor.pause();

        int id = PreferenceManager.getDefaultSharedPreferences(app).getInt("currentNoteId", 0);
        assertEquals(text(R.string.edImported), stored(id, "ht"));
        assertTrue(stored(id, "bt").startsWith("line one"));
    }

    @Test
    public void theFiveHundredthOpeningAsksForARating() {
        // With rateCounter at 500, opening the editor shows the rating dialog; open(0) points at
        // no seeded note.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rateCounter", 500).commit();
        open(0);
        AlertDialog rate = dialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        rate.findViewById(R.id.btn_continue).performClick();
        assertTrue(started().getData().toString().startsWith("market://"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rateCounter", 1000).commit();
        open(0);
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(3);
        dialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.thankYou), toast());
    }
}
