/*
 * Drives MainActivity under Robolectric against the host AppTest starts: notes are seeded straight
 * into the database, then the list, dialogs, toasts and started intents are checked. Row actions
 * are fired through onContextItemSelected with hand-built menu items, and the backup and restore
 * dialogs are reached through the restore menu item. Backup files live in
 * DBExportImport.DATABASE_DIRECTORY, which is emptied before each test so file counts start from
 * nothing.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.raldatro.db.DBExportImport;
import com.raldatro.db.DBHelper;
import com.raldatro.db.DataBaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

public class MainActivityTest extends AppTest {

    private static List<String> titles(MainActivity main) {
        return titles((ListView) main.findViewById(R.id.listView));
    }

    /**
     * Builds the item a context menu would deliver, with the action as its id and the row position
     * as its group id; idling afterwards lets the list refresh before the caller reads it.
     */
    private static void context(MainActivity main, int position, int action) {
        RoboMenuItem item = new RoboMenuItem(action);
        item.setGroupId(position);
        main.onContextItemSelected(item);
        idle();
    }

    @Before
    public void noBackups() {
        // listFiles gives null while the directory does not exist yet, which the loop's null check
        // covers.
        File[] copies = backups().listFiles();
        for (int i = 0; copies != null && i < copies.length; i++) copies[i].delete();
    }

    private static File backups() {
        return DBExportImport.DATABASE_DIRECTORY;
    }

    /** The menu's restore item, then its backup (positive) or restore (negative) button. */
    private static void backupOrRestore(MainActivity main, int button) {
        shadowOf(main).clickMenuItem(R.id.restore);
        press(button);
    }

    @Test
    public void theListShowsTheNotesInTheOrderTheSpinnerPicks() {
        // The two notes differ in both creation time and manual order, so the default order and
        // the order of spinner entry 4 show them the opposite way round.
        note("b", "x", 8, 100, 300);
        note("a", "x", 8, 200, 100);
        MainActivity main = launch(MainActivity.class);
        idle();
        assertEquals(Arrays.asList("b", "a"), titles(main));

        // Picking navigation entry 4 must both persist its index under "sorting" and reorder the
        // list.
        main.getActionBar().setSelectedNavigationItem(4);
        idle();
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("sorting", 0));
        assertEquals(Arrays.asList("a", "b"), titles(main));
    }

    @Test
    public void searchFiltersTheListAndClosingItRestoresIt() {
        note("Alpha", "x", 8, 100, 100);
        note("Beta", "x", 8, 200, 200);
        MainActivity main = launch(MainActivity.class);
        idle();
        View decor = main.getWindow().getDecorView();

        // The search item is found by its visible label and the query typed without submitting;
        // "alp" still matches "Alpha", so matching ignores case.
        find(decor, v -> v instanceof TextView && text(R.string.search).contentEquals(((TextView) v).getText())).performClick();
        ((SearchView) find(decor, v -> v instanceof SearchView)).setQuery("alp", false);
        assertEquals(Arrays.asList("Alpha"), titles(main));

        // Collapsing the action view ends the search and brings back both notes in the default
        // order.
        main.getActionBar().collapseActionView();
        idle();
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(main));
    }

    @Test
    public void rowActionsWorkAsInTheNotesTab() {
        int id = note("Plan", "buy milk", 8, 100, 100);
        note("Other", "x", 8, 200, 50);
        MainActivity main = launch(MainActivity.class);
        idle();

        // Actions are told apart only by the effect asserted after each: 7 opens a rename dialog,
        // 2 moves the row, 3 starts a chooser, 1 shows a time picker, 5 sets a password, 6 asks
        // for that password and ends with the applied toast, and 4 deletes after a confirmation.
        context(main, 0, 7);
        edit(dialog().getWindow().getDecorView()).setText("Trip");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Trip", "Other"), titles(main));

        // After the move "Other" is row 0, so the steps below address row 1, "Trip", the note
        // whose id was kept.
        context(main, 1, 2);
        assertEquals(Arrays.asList("Other", "Trip"), titles(main));

        context(main, 1, 3);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        context(main, 1, 1);
        assertTrue(dialog().findViewById(R.id.when_picker) != null);
        dialog().dismiss();

        context(main, 1, 5);
        ((EditText) dialog().findViewById(R.id.pass1)).setText("abcd");
        ((EditText) dialog().findViewById(R.id.pass2)).setText("abcd");
        dialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.edProtected), toast());

        // A plain tap on the protected row asks for the password before the editor opens, and
        // opening records the note's id in currentNoteId.
        row(main.findViewById(R.id.listView), 1, false);
        ((EditText) dialog().findViewById(R.id.pass1)).setText("abcd");
        dialog().findViewById(R.id.btn_continue).performClick();
        next(NoteActivity.class);
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentNoteId", 0));

        context(main, 1, 6);
        ((EditText) dialog().findViewById(R.id.pass1)).setText("abcd");
        dialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.applied), toast());

        context(main, 1, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Other"), titles(main));
    }

    @Test
    public void theNewNoteItemAndViewOpenTheEditor() {
        MainActivity main = launch(MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.newnote);
        next(NoteActivity.class);
        main.findViewById(R.id.newNoteView).performClick();
        next(NoteActivity.class);
    }

    @Test
    public void backupWritesANamedCopyAndCleansUpOldTimestampedOnes() throws Exception {
        note("Plan", "x", 8, 100, 100);
        MainActivity main = launch(MainActivity.class);
        backups().mkdirs();
        // Names are timestamps in C.now() units plus ".db": old is 60 past the auto-cleanup age
        // and recent only 60 old, so saving a backup must remove the first and keep the second.
        File old = new File(backups(), (C.now() - C.autoCleanup - 60) + ".db");
        File recent = new File(backups(), (C.now() - 60) + ".db");
        assertTrue(old.createNewFile() && recent.createNewFile());

        backupOrRestore(main, AlertDialog.BUTTON_POSITIVE);
        // Saving with the name field left empty is refused with the backupNo toast.
        dialog().findViewById(R.id.backup_set).performClick();
        assertEquals(text(R.string.backupNo), toast());

        backupOrRestore(main, AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.backup_name)).setText("mine");
        dialog().findViewById(R.id.backup_set).performClick();
        assertEquals(text(R.string.backupSaved), toast());
        assertEquals(app.getDatabasePath(DBHelper.DATABASE_NAME).length(), new File(backups(), "mine.db").length());
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // With external storage reported removed, the same steps end in the sdNo toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        backupOrRestore(main, AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.sdNo), toast());
    }

    @Test
    public void restoreReplacesTheNotesAndMarksThemOrDeletesACopy() {
        note("Kept", "x", 8, 100, 100);
        MainActivity main = launch(MainActivity.class);
        // Both copies are exported while only "Kept" is stored, so restoring either must drop the
        // "Later" note added afterwards.
        assertTrue(new DBExportImport().exportDb("mine", true));
        assertTrue(new DBExportImport().exportDb("spare", true));
        note("Later", "x", 8, 200, 200);

        backupOrRestore(main, AlertDialog.BUTTON_NEGATIVE);
        // The dialog's default selection is restored after a confirmation, and restoring also
        // fills the store_notes_ids preference, here with the single entry "100".
        dialog().findViewById(R.id.restore_set).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.restoreSuc), toast());
        assertEquals(Arrays.asList("Kept"), titles(main));
        assertEquals(Arrays.asList("100"), new ArrayList<>(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("store_notes_ids", null)));

        backupOrRestore(main, AlertDialog.BUTTON_NEGATIVE);
        // Trashing the selected copy after confirming leaves one of the two exported files.
        dialog().findViewById(R.id.restore_trash).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.restoreRemoved), toast());
        assertEquals(1, backups().list().length);

        // Restoring from a path with no file reports false rather than throwing.
        assertFalse(DBExportImport.restoreDb(new File(backups(), "none.db").getPath(), app));
    }

    @Test
    public void helpOpensTheHelpPageAndSettingsTheSettings() {
        MainActivity main = launch(MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.help);
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        shadowOf(main).clickMenuItem(R.id.settings);
        next(Settings.class);
    }

    @Test
    public void theFirstRunStoresItsSettingsAndEachResumeStartsTheService() {
        launch(MainActivity.class);

        // The first launch writes settings row 1, whose data must exceed C.now() by more than
        // 31622000, and starts NotesService.
        Cursor setting = new DBHelper(app).getReadableDatabase().rawQuery("SELECT data FROM settings WHERE _id = ?", new String[]{"1"});
        assertTrue(setting.moveToFirst());
        assertTrue(Long.parseLong(setting.getString(0)) > C.now() + 31622000L);
        setting.close();
        assertEquals(NotesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
