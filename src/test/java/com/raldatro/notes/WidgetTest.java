package com.raldatro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.raldatro.widget.AppWidgetService;
import com.raldatro.widget.NotesWidgetIntentReceiver;
import com.raldatro.widget.NotesWidgetProvider;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

public class WidgetTest extends AppTest {

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(NotesWidgetProvider.class, "lastRefresh", 0L);
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Adds a widget as a launcher does and waits until it shows a note. */
    private int addWidget() throws InterruptedException {
        int id = StartApp.addWidget(app);
        waitFor(() -> !title(id).equals(text(R.string.app_name)));
        return id;
    }

    private String title(int id) {
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.title)).getText().toString();
    }

    /** A field of the last action of that kind in the RemoteViews the widget was given last. */
    private <T> T shown(int id, String kind, String field) {
        Map<Integer, Object> shown = ReflectionHelpers.getField(widgets(), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(shown.get(id), "lastRemoteViews");
        T last = null;
        for (Object action : ReflectionHelpers.<List<Object>>getField(views, "mActions"))
            if (action.getClass().getSimpleName().equals(kind))
                last = ReflectionHelpers.getField(action, field);
        return last;
    }

    /** The row the widget's list shows, made by the factory that AppWidgetService hands the system. */
    private TextView row(int id) {
        // the intent the widget's RemoteViews give their list, which the system binds the service with
        Intent intent = shown(id, "SetRemoteViewsAdapterIntent", "mIntent");
        AppWidgetService service = Robolectric.setupService(AppWidgetService.class);
        RemoteViews row = service.onGetViewFactory(intent).getViewAt(0);
        return (TextView) row.apply(app, new FrameLayout(app));
    }

    @Test
    public void anAddedWidgetShowsTheFirstNoteInItsColours() throws Exception {
        note("First", "first text", 12, 100, 300);
        note("Second", "second text", 3, 200, 200);
        launchTabs();

        int id = addWidget();

        assertEquals("First", title(id));
        assertEquals((int) C.backgroundColors[12], ((ColorDrawable) widgets().getViewFor(id).findViewById(R.id.widgetContainer).getBackground()).getColor());
        assertEquals("first text", row(id).getText().toString());
        assertEquals((int) C.textColors[12], row(id).getCurrentTextColor());
    }

    @Test
    public void aTransparentWidgetWritesInWhite() throws Exception {
        note("First", "first text", 12, 100, 300);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trans_widget", true).commit();
        launchTabs();

        int id = addWidget();

        assertEquals(Color.WHITE, ((TextView) widgets().getViewFor(id).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(Color.WHITE, row(id).getCurrentTextColor());
    }

    @Test
    public void previousAndNextStepThroughTheNotesWrappingAndEachWidgetKeepsItsPlace() throws Exception {
        note("One", "x", 8, 100, 300);
        note("Two", "x", 8, 200, 200);
        note("Three", "x", 8, 300, 100);
        launchTabs();
        int first = addWidget();
        Thread.sleep(1100);
        int second = addWidget();

        View buttons = widgets().getViewFor(first);
        buttons.findViewById(R.id.sync_button_right).performClick();
        idle();
        assertEquals("Two", title(first));
        buttons.findViewById(R.id.sync_button_right).performClick();
        buttons.findViewById(R.id.sync_button_right).performClick();
        idle();
        assertEquals("One", title(first));
        buttons.findViewById(R.id.sync_button_left).performClick();
        idle();
        assertEquals("Three", title(first));

        assertEquals("One", title(second));
    }

    @Test
    public void aWidgetPastTheLastNoteStartsAgainAtTheFirst() throws Exception {
        note("One", "x", 8, 100, 300);
        note("Two", "x", 8, 200, 200);
        note("Three", "x", 8, 300, 100);
        launchTabs();
        int id = addWidget();
        widgets().getViewFor(id).findViewById(R.id.sync_button_left).performClick();
        idle();
        assertEquals("Three", title(id));

        row(list(), 2, true);
        choose(4);
        press(AlertDialog.BUTTON_POSITIVE);
        app.sendBroadcast(new Intent(NotesWidgetProvider.ACTION_REFRESH_SERVICE).setClass(app, NotesWidgetProvider.class).putExtra("appWidgetId", id));
        idle();
        assertEquals("One", title(id));
    }

    @Test
    public void theEditButtonOpensTheShownNoteAndTheCentreOneTheApp() throws Exception {
        note("One", "x", 8, 100, 300);
        int two = note("Two", "x", 8, 200, 200);
        launchTabs();
        int id = addWidget();
        widgets().getViewFor(id).findViewById(R.id.sync_button_right).performClick();
        idle();

        widgets().getViewFor(id).findViewById(R.id.edit_button_right).performClick();
        idle();
        next(NoteActivity.class);
        assertEquals(two, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentNoteId", 0));

        // a tap on the note's text, filled in by its row
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentNoteId", 0).commit();
        this.<PendingIntent>shown(id, "SetPendingIntentTemplate", "mPendingIntentTemplate").send(app, 0, new Intent());
        idle();
        next(NoteActivity.class);
        assertEquals(two, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentNoteId", 0));

        widgets().getViewFor(id).findViewById(R.id.sync_button_center).performClick();
        idle();
        next(TabbedActivity.class);
    }

    @Test
    public void aSavedNoteShowsInTheWidget() throws Exception {
        int one = note("One", "x", 8, 100, 300);
        launchTabs();
        int id = addWidget();
        Thread.sleep(1100);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentNoteId", one).commit();
        org.robolectric.android.controller.ActivityController<NoteActivity> editor = Robolectric.buildActivity(NoteActivity.class).setup();
        ((TextView) editor.get().findViewById(R.id.noteText)).setText("changed");
        editor.pause();

        waitFor(() -> row(id).getText().toString().equals("changed"));
    }

    @Test
    public void theOlderReceiverToastsItsButtons() {
        NotesWidgetIntentReceiver receiver = new NotesWidgetIntentReceiver();
        for (int i = 1; i <= 3; i++) {
            receiver.onReceive(app, new Intent("myOnClickTag" + i));
            assertEquals("Button" + i, toast());
        }
    }
}
