/*
 * Drives the note list on the tabbed screen through its toolbar sort menu, search box, long-press
 * menu and row taps, then checks the visible titles, dialogs, toasts and stored rows after each
 * action. Each test seeds notes with note(...) before launchTabs(). Long-press actions are reached
 * by row(list(), i, true) followed by choose(n), where n is the menu position. The password helper
 * reads the database directly, so protection can be checked apart from the UI.
 */
package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;

import com.raldatro.db.DataBaseAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NoteListTest extends AppTest {

    /**
     * Returns column data6 of the note's record. The protect flow fills this column with the
     * password and the unprotect flow empties it. The cursor is closed before returning.
     */
    private String password(int id) {
        android.database.Cursor cursor = new DataBaseAdapter(app).getRecord(id);
        cursor.moveToFirst();
        String password = cursor.getString(cursor.getColumnIndexOrThrow("data6"));
        cursor.close();
        return password;
    }

    @Test
    public void sortOffersFiveOrdersAndTheListFollows() {
        int a = note("b", "x", 1, 100, 300);
        note("a", "x", 2, 300, 100);
        note("c", "x", 3, 200, 200);
        new DataBaseAdapter(app).saveTitle(a, "b");
        launchTabs();

        // Each inner array is the title order expected after picking that position in the sort
        // dialog. Position 1 gives c, a, b, with the third note() argument falling (3, 2, 1).
        // Position 2 has that argument rising (1, 2, 3), and position 4 is alphabetical. Positions
        // 0 and 3 give b, c, a and its reverse, which fits the fourth argument (100, 200, 300) and
        // the fifth (300, 200, 100).
        String[][] orders = {{"b", "c", "a"}, {"c", "a", "b"}, {"b", "a", "c"}, {"a", "c", "b"}, {"a", "b", "c"}};
        for (int order = 0; order < orders.length; order++) {
            ((Toolbar) tabs.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort, 0);
            choose(order);
            assertEquals("order " + order, Arrays.asList(orders[order]), titles());
        }
    }

    @Test
    public void searchFiltersByTitleAndTextInAnyCase() {
        note("Alpha", "first", 8, 100, 100);
        note("Beta", "second ALPHA mention", 8, 200, 200);
        note("Gamma", "nothing", 8, 300, 300);
        launchTabs();
        idle();
        SearchView search = tabs.get().findViewById(R.id.search);

        // Submit is false, so the list filters on the text change alone. "alpha" matches Alpha by
        // title and Beta by the upper-case ALPHA in its text, so matching ignores case in both
        // fields and Gamma drops out.
        search.setQuery("alpha", false);
        assertEquals(Arrays.asList("Beta", "Alpha"), titles());
        // "SECOND" appears only in Beta's text, written in lower case.
        search.setQuery("SECOND", false);
        assertEquals(Arrays.asList("Beta"), titles());
    }

    @Test
    public void colourFilterShowsOneColourUntilTheHintIsTapped() {
        note("Red", "x", 3, 100, 100);
        note("Blue", "x", 5, 200, 200);
        note("Red too", "x", 3, 300, 300);
        launchTabs();
        // A one-element array, so the anonymous observer can bump a count that the test reads
        // back.
        int[] told = {0};
        list().getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });

        // Long-press the second row and pick position 6, the colour filter. It keeps only notes
        // that share that row's third argument, and only Blue has 5.
        row(list(), 1, true);
        choose(6);
        assertEquals(Arrays.asList("Blue"), titles());
        // Exactly one change notification for applying the filter; clearing it below adds a
        // second.
        assertEquals(1, told[0]);
        View hint = tabs.get().findViewById(R.id.noteHint);
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Tapping the hint drops the filter, brings back all three notes and hides the hint.
        hint.performClick();
        assertEquals(3, titles().size());
        assertEquals(2, told[0]);
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void moveOnTopAsksToSwitchToManualOrderFirst() {
        note("a", "x", 8, 100, 100);
        note("b", "x", 8, 200, 200);
        // Sort order 4 is stored before launch, so the list opens in an order where moving a note
        // on top needs a confirmation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sorting", 4).commit();
        launchTabs();

        row(list(), 0, true);
        choose(1);
        // Long-press position 1 is move on top, and its dialog must show the edTopMsg text.
        assertEquals(text(R.string.edTopMsg), ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        // Confirming switches sorting to 0. With notes at 100 and 200, that order lists a then b.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("sorting", -1));
        assertEquals(Arrays.asList("a", "b"), titles());
    }

    @Test
    public void longPressRenamesSharesAndDeletes() throws Exception {
        note("Plan", "buy milk", 8, 100, 100);
        launchTabs();

        row(list(), 0, true);
        // Position 3 opens a rename dialog whose text field takes the new title.
        choose(3);
        edit(dialog().getWindow().getDecorView()).setText("Trip");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Trip"), titles());

        row(list(), 0, true);
        choose(2);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does. Its
        // EXTRA_STREAM is a content URI with the FLProvider authority.
        Uri file = ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.raldatro.db.FLProvider", file.getAuthority());
        assertTrue(file.getPath().endsWith("note.txt"));
        // The note's body, not its title, is written to RalocoNotes/note.txt on external storage.
        assertEquals("buy milk", Files.readString(new File(Environment.getExternalStorageDirectory(), "RalocoNotes/note.txt").toPath()));

        row(list(), 0, true);
        // Position 4 deletes after confirmation. With no notes left, the empty view shows.
        choose(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(titles().isEmpty());
        assertEquals(View.VISIBLE, tabs.get().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aShareThatCannotBeWrittenSaysSoAndSendsNothing() throws Exception {
        note("Plan", "buy milk", 8, 100, 100);
        // A plain file sits where the RalocoNotes folder would go, so the folder cannot be made
        // and the share must fail.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "RalocoNotes").toPath(), "not a folder");
        launchTabs();

        row(list(), 0, true);
        choose(2);
        assertEquals(text(R.string.sdNo), toast());
        assertEquals(null, started());
    }

    @Test
    public void aProtectedNoteAsksForItsPassword() {
        int id = note("Secret", "x", 8, 100, 100);
        launchTabs();

        row(list(), 0, true);
        // Position 5 opens the protect dialog.
        choose(5);
        AlertDialog protect = dialog();
        ((android.widget.EditText) protect.findViewById(R.id.pass1)).setText("abc");
        protect.findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.pass1), toast());
        ((android.widget.EditText) protect.findViewById(R.id.pass1)).setText("abcd");
        ((android.widget.EditText) protect.findViewById(R.id.pass2)).setText("abce");
        protect.findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.pass2), toast());
        ((android.widget.EditText) protect.findViewById(R.id.pass2)).setText("abcd");
        protect.findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.edProtected), toast());
        assertEquals("abcd", password(id));

        row(list(), 0, true);
        choose(4);
        // Deleting a protected note asks for its password once, so the confirmation field pass2 is
        // hidden.
        assertEquals(View.GONE, dialog().findViewById(R.id.pass2).getVisibility());

        // A short tap on a protected row asks for the password before opening the editor.
        row(list(), 0, false);
        AlertDialog ask = dialog();
        ((android.widget.EditText) ask.findViewById(R.id.pass1)).setText("wrong");
        ask.findViewById(R.id.btn_continue).performClick();
        // A wrong password gives pass3 and starts no activity.
        assertEquals(text(R.string.pass3), toast());
        assertEquals(null, started());
        ((android.widget.EditText) ask.findViewById(R.id.pass1)).setText("abcd");
        ask.findViewById(R.id.btn_continue).performClick();
        next(NoteActivity.class);

        row(list(), 0, true);
        // Position 5 on an already protected note takes its password and removes the protection,
        // emptying data6.
        choose(5);
        ((android.widget.EditText) dialog().findViewById(R.id.pass1)).setText("abcd");
        dialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(text(R.string.applied), toast());
        assertFalse(password(id).length() > 0);
    }
}
