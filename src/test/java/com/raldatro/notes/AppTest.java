package com.raldatro.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldatro.db.DataBaseAdapter;
import com.raldatro.notes.ui.notelist.NoteListFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Arranges the host for each test as the start command does (stub server and all); helpers to drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected StubServer stub;
    protected ActivityController<TabbedActivity> tabs;

    @Before
    public void startStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NoteListFragment.p1 = NoteListFragment.p2 = "";
        NoteListFragment.inSearch = false;
        stub = StartApp.host(app);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the launcher screen and keeps it, to come back to. */
    protected TabbedActivity launchTabs() {
        tabs = Robolectric.buildActivity(TabbedActivity.class).setup();
        return tabs.get();
    }

    /** Comes back to the launcher screen, as after leaving the screen it opened. */
    protected TabbedActivity backToTabs() {
        tabs.pause().resume();
        idle();
        return tabs.get();
    }

    protected ListView list() {
        return tabs.get().findViewById(R.id.listView);
    }

    /** The activity the app started last, started as Android would. */
    protected <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The intent the app started last, for a screen outside the app. */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Stores a note as the editor does; its creation time is time, its manual order data1. */
    protected int note(String title, String text, int color, long time, long data1) {
        return new DataBaseAdapter(app).insertNote(title, text, data1, color, "", time);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Picks row n of the list of the dialog on screen. */
    protected static void choose(int n) {
        dialog().getListView().performItemClick(null, n, n);
        idle();
    }

    /** The first view of a view tree that passes the test. */
    protected static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** The first text field of a view tree. */
    protected static EditText edit(View view) {
        return (EditText) find(view, v -> v instanceof EditText);
    }

    /** The titles the notes list shows, in order. */
    protected List<String> titles() {
        return titles(list());
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.noteHeader)).getText().toString());
        return titles;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        return app.getString(id);
    }

    /** Clicks (or long-clicks) row n of a list as a finger would. */
    protected static void row(ListView list, int n, boolean longClick) {
        StartApp.row(list, n, longClick);
    }
}
